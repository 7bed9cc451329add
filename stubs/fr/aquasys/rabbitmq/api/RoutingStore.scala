// Stand-in for the RabbitMQ RPC library fr.aquasys.rabbitmq, which no registry serves.
package fr.aquasys.rabbitmq.api

object RoutingStore {
  val RPC_EXCHANGE = "RPC_EXCHANGE"
}
