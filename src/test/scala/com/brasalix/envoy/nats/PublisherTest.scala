/*
 * asyncChan hands each Some's value to the handler in order and stops at the first None, so "c",
 * written after it, is never seen.
 */
package com.brasalix.envoy.nats

import org.junit.Assert._
import org.junit.Test
import scalaz.concurrent.Chan
import scalaz.effect.IO

class PublisherTest {
  @Test def eachSomeIsHandedOnInOrderUntilNone(): Unit = {
    val chan = Chan.newChan[Option[String]].unsafePerformIO()
    List(Some("a"), Some("b"), None, Some("c")).foreach(m => chan.write(m).unsafePerformIO())
    val seen = List.newBuilder[String]
    // All four messages are queued before this runs, so the read never waits for a writer.
    Publisher.asyncChan[IO](chan, m => IO(seen += m)).unsafePerformIO()
    assertEquals(List("a", "b"), seen.result())
  }
}
