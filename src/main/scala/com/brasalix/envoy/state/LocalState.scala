/*
 * Wraps one IORef-held Map as a setter and getter that run in any MonadIO.
 */
package com.brasalix.envoy.state

import scalaz.Scalaz._
import scalaz.effect.{IORef, MonadIO}

object LocalState {
  /**
   * Setting an existing key replaces its value.
   */
  def setState[K, V, M[_]: MonadIO](store: IORef[Map[K, V]]): (K, V) => M[Unit] =
    (key, value) => store.mod(_ + (key -> value)).liftIO[M].void

  def getState[K, V, M[_]: MonadIO](store: IORef[Map[K, V]]): K => M[Option[V]] =
    key => store.read.liftIO[M].map(_.get(key))
}
