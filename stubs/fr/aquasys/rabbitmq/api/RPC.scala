// Stand-in for the RabbitMQ RPC library fr.aquasys.rabbitmq, which no registry serves.
package fr.aquasys.rabbitmq.api

import com.rabbitmq.client.{AMQP, ConnectionFactory, DefaultConsumer, Envelope}
import play.api.libs.json.{JsValue, Json}

import scala.util.Try

/**
 * Serves the handlers of initRPC() over RabbitMQ as soon as the object is created: the queue is
 * bound to the exchange under each routing key, and each answer goes to reply_to.
 * The broker is read from RABBITMQ_HOST (localhost by default).
 */
trait RPC {
  def initRPC(): (String, String, Seq[(JsValue => String, String, Option[Class[_]])])

  private val (queue, exchange, handlers) = initRPC()
  private val factory = new ConnectionFactory()
  factory.setHost(sys.env.getOrElse("RABBITMQ_HOST", "localhost"))
  private val channel = factory.newConnection().createChannel()
  channel.exchangeDeclare(exchange, "direct")
  channel.queueDeclare(queue, false, false, false, null)
  handlers.foreach(handler => channel.queueBind(queue, exchange, handler._2))
  private val byRoutingKey = handlers.map(handler => handler._2 -> handler._1).toMap

  channel.basicConsume(queue, true, new DefaultConsumer(channel) {
    override def handleDelivery(tag: String, envelope: Envelope, properties: AMQP.BasicProperties, body: Array[Byte]): Unit = {
      val answer = Try(byRoutingKey(envelope.getRoutingKey)(Json.parse(body))).fold(error => String.valueOf(error.getMessage), identity)
      if (properties.getReplyTo != null) {
        val replyProperties = new AMQP.BasicProperties.Builder().correlationId(properties.getCorrelationId).build()
        channel.basicPublish("", properties.getReplyTo, replyProperties, answer.getBytes("UTF-8"))
      }
    }
  })
}
