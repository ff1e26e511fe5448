package com.brasalix.envoy.nats

import io.nats.stan.{Message, MessageHandler, SubscriptionOptions}

import scalaz.Scalaz._
import scalaz.effect.IO

object Subscriber {

  /**
    * Subscribe to a NATS topic and run an action on each subsequent message.
    */
  def subscribe(conn: io.nats.stan.Connection, topic: String, messageHandler: Message => IO[Unit]): IO[Unit] = {
    val natsMessageHandler = new MessageHandler {
      // The IO runs to completion on the thread that NATS uses to deliver the message.
      override def onMessage(msg: Message): Unit = messageHandler(msg).unsafePerformIO()
    }
    // With a fixed durable name, resubscribing under it resumes after the last acknowledged
    // message instead of starting over.
    conn.subscribe(topic, natsMessageHandler, new SubscriptionOptions.Builder().setDurableName("event_detector").build()).pure[IO].void
  }
}
