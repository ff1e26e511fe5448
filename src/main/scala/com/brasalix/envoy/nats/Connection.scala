package com.brasalix.envoy.nats

/**
 * A wrapper around Nats connection
 */

import scalaz._
import Scalaz._
import effect._
import io.nats.stan._

object Connection {
  // The whole setup runs lazily inside the effect
  def connect[M[_]: MonadIO](address: String): M[Connection] = {
    // Cluster and client ids are fixed, so every connection made here uses the same identity.
    val cf = new ConnectionFactory("test-cluster", "event_detector")
    cf.setNatsUrl(address)
    cf.setAckTimeout(java.time.Duration.ofSeconds(1000))
    println(cf.getNatsUrl)
    println(cf.getClientId)
    println(cf.getClusterId)
    cf.createConnection
  }.point[M]

  def close[M[_]: MonadIO](conn: Connection): M[Unit] =
    conn.close.point[M]

  /**
   * close runs only after f's effect completes, so the connection stays open for all of f. It
   * also runs when f fails.
   */
  def withConnection[A, M[_]: MonadCatchIO](address: String, f: Connection => M[A]): M[A] =
    for {
      conn <- connect(address)
      a    <- MonadCatchIO.onException(f(conn), close(conn))
      _    <- close(conn)
    } yield a
}
