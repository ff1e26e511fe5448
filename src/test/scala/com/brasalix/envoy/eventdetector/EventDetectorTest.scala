/*
 * Tests EventDetector.handleEvent and event_detector using packets built by the companion helpers.
 * Each row is [t, x, y, z]: quiet rows are all zeros and the spike is 100s. An event needs 100
 * rows of history before the spike and is emitted once its buffer reaches 500 rows.
 */
package com.brasalix.envoy.eventdetector

import org.junit.Assert._
import org.junit.Test
import EventDetector._

object EventDetectorTest {
  // Rows are [t, x, y, z]; the detector drops t. Zero rows never count as events.
  def packet(rows: List[List[Double]]): DataPacket =
    // The input has type "raw" and times 1.0 and 2.0, while the emitted event is expected to have
    // "event" and 0.0 for both.
    DataPacket("s1", "raw", 1.0, 2.0, List("t", "x", "y", "z").map(n => Map("name" -> n)), rows)

  def quiet(n: Int): List[List[Double]] = List.fill(n)(List(0.0, 0.0, 0.0, 0.0))
  val spike = List(7.0, 100.0, 100.0, 100.0)
  // 100 rows of history, the spike, then enough rows to make 500 from the event's buffer.
  val eventRows: List[List[Double]] = quiet(100) ++ (spike :: quiet(399))
}

class EventDetectorTest {
  import EventDetectorTest._

  /**
   * All 500 rows come back without t, with the spike at index 100. The state returns to waiting
   * with an empty buffer.
   */
  @Test def anEventIsEmittedOnceItsBufferHoldsPostFrames(): Unit = {
    val (outputs, state) = handleEvent(parameters, packet(eventRows), initialState)
    assertEquals(1, outputs.length)
    val event = outputs.head
    assertEquals(("event", 0.0, 0.0), (event.packetType, event.startTime, event.endTime))
    assertEquals(List("x", "y", "z").map(n => Map("name" -> n)), event.columns)
    assertEquals(eventRows.map(_.tail), event.values)
    assertEquals(List(100.0, 100.0, 100.0), event.values(100))
    assertEquals((WaitForEvent, Nil), (state.cState, state.buffer))
  }

  @Test def anEventCutShortIsStillCollecting(): Unit = {
    // 499 rows, one short of 500, so nothing is emitted yet.
    val (outputs, state) = handleEvent(parameters, packet(eventRows.init), initialState)
    assertEquals(Nil, outputs)
    assertEquals(CollectingEvent, state.cState)
  }

  @Test def waitingNeedsPreFramesOfHistoryAndKeepsOnlyTheNewest(): Unit = {
    // With only 50 rows of history the spike starts no event, and all 51 rows stay buffered.
    val early = handleEvent(parameters, packet(quiet(50) :+ spike), initialState)._2
    assertEquals((WaitForEvent, 51), (early.cState, early.buffer.length))

    // Such a high threshold makes every row quiet.
    val rows = (1 to 150).toList.map(i => List(0.0, i.toDouble, i.toDouble, i.toDouble))
    // Of 150 rows only the newest 100 remain, stored newest first and without t.
    val waiting = handleEvent(parameters.copy(THRESHOLD = 1e9), packet(rows), initialState)._2
    assertEquals(rows.takeRight(100).reverse.map(_.tail), waiting.buffer)
  }

  @Test def theDetectorFlagsADeviationAndNotAnUnchangedRow(): Unit = {
    // From zero averages, a row of 0.2s is flagged and avg_s becomes about 0.173. Feeding the
    // state's own v1 back is not flagged.
    val (isEvent, next) = event_detector(parameters, List(0.2, 0.2, 0.2), EwmaState(List(0.0, 0.0, 0.0), 0.0))
    assertTrue(isEvent)
    assertEquals(0.173, next.avg_s, 0.001)
    assertFalse(event_detector(parameters, next.v1, next)._1)
  }
}
