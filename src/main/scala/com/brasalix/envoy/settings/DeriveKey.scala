package com.brasalix.envoy.settings

/**
  * Common trait for a type that can derive a unique key
  *
  * @tparam B The type of the unique key
  * @tparam A The type of the value for which the key is being requested
  */
sealed trait DeriveKey[A, B] {
  def deriveKey(a: A): B
}

trait DeriveKeyFunctions {
  /**
   * key only compiles where an implicit DeriveKey[A, B] is in scope, and that instance fixes B.
   */
  implicit class DeriveKeyOps[A, B](a: A)(implicit d: DeriveKey[A, B]) {
    def key: B = d.deriveKey(a)
  }
}

object DeriveKey extends DeriveKeyFunctions
