package com.brasalix.envoy.nats

/**
 * A wrapper around Nats publisher
 */

import scalaz._
import scalaz.concurrent.Chan
import Scalaz._
import effect._
import io.nats.stan._

object Publisher {
  def publish[M[_]: MonadIO](conn: Connection, topic: String, message: String): M[Unit] =
    // getBytes uses the platform default charset.
    conn.publish(topic, message.getBytes).point[M]

  /**
   * Each Some is handed to onMessage in arrival order; None ends the loop without calling it.
   */
  def asyncChan[M[_]: MonadIO](chan: Chan[Option[String]], onMessage: String => M[Unit]): M[Unit] = {
    val publishOne = for {
      m <- chan.read.liftIO[M]
      _ <- m.cata(onMessage, ().point[M])
    } yield m

    // Keep reading until a None arrives on the channel
    publishOne.iterateWhile(_.isDefined).void
  }
}
