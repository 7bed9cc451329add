// Stand-in for the RabbitMQ RPC library fr.aquasys.rabbitmq, which no registry serves.
package fr.aquasys.rabbitmq.util

import play.api.Logger

class LogUtil {
  private val logger = Logger(getClass)

  def error(message: String): Unit = logger.error(message)

  def debug(message: String): Unit = logger.debug(message)
}
