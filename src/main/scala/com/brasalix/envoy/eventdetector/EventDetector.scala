package com.brasalix.envoy.eventdetector

import scalaz._
import Scalaz._

object EventDetector {

  case class EwmaState(v1: List[Double], avg_s: Double)

  case class Settings(
                       THRESHOLD: Double,
                       tc_v1: Double,
                       tc_s: Double,
                       pre_frames: Int,
                       post_frames: Int
                     )

  val parameters = Settings(
    THRESHOLD = 1.65,
    tc_v1 = 0.001,
    tc_s = 0.004,
    pre_frames = 100,
    post_frames = 500
  )

  // test vector data
  val inputs:List[List[Double]] =
    List(
      List(0.0, 0.0, 0.0),
      List(0.2, 0.2, 0.2),
      List(100.1, 100.1, 100.1),
      List(0.0, 0.0, 0.0)
    )

  sealed trait CollectionState
  case object WaitForEvent extends CollectionState
  case object CollectingEvent extends CollectionState

  case class FunctionState(cState: CollectionState, buffer: List[List[Double]], current:EwmaState)

  val initialState = FunctionState(WaitForEvent, List(), EwmaState(List(0.0, 0.0, 0.0), 0.0))

  /*
   * data packet wrapper for handling Events.
   *
   * This function parses datapacket into a list of vectors
   * and then traverses the list of vectors with the statemachine function using traverseS.
   * The output (a list of buffers) is flattened and used to create a new list of data
   * packets to propagate down the stream
   *
   */
  def handleEvent(settings: Settings, input: DataPacket, state:FunctionState):(List[DataPacket], FunctionState) = {

    // unpack the values from a datapacket, dropping the first column of each row
    val (finalState, outputs) = input.values.traverseS((stateFn(_: List[Double], settings)).compose((_: List[Double]).drop(1))).run(state)

    // flatten and handle the resulting buffers adding each one to a new datapacket
    val outputPackets:List[DataPacket] = for (
      ns <- outputs.flatten
    ) yield input.copy(packetType = "event", startTime = 0.0, endTime = 0.0, columns = input.columns.tail, values = ns)

    (outputPackets, finalState)
  }

  def fn(state:FunctionState, next:List[Double], settings: Settings): (FunctionState, Option[List[List[Double]]]) = {
    val nextBuffer = next::state.buffer
    val (isEvent, currentEwma) = event_detector(settings, next, state.current)

    state.cState match {
      case WaitForEvent =>
        // Collection starts only once pre_frames rows of history are held. The buffer is
        // newest-first, and trimming keeps the latest rows.
        if(isEvent && nextBuffer.length >= settings.pre_frames)
          (FunctionState(CollectingEvent, nextBuffer, currentEwma), None)
        else
          (FunctionState(WaitForEvent, nextBuffer.take(settings.pre_frames), currentEwma), None)

      case CollectingEvent =>
        // post_frames counts the whole buffer, pre-event rows included. The buffer is reversed to
        // put the emitted rows in arrival order.
        if(nextBuffer.length >= settings.post_frames)
          (FunctionState(WaitForEvent, List(), currentEwma), Some(nextBuffer.reverse))
        else
          (FunctionState(CollectingEvent, nextBuffer, currentEwma), None)
    }
  }

  def stateFn(next:List[Double], settings: Settings): State[FunctionState, Option[List[List[Double]]]] = State {
    state:FunctionState => fn(
      state,
      next,
      settings
    )
  }

  def event_detector(
                      settings: Settings,
                      v: List[Double],
                      state: EwmaState
                    ): (Boolean, EwmaState) = {
    def ewma(value: Double, avg_prev: Double, tc:Double):Double = {
      // The weight on the new value is 0.004 / (0.004 + tc), so tc_v1 = 0.001 gives 0.8 and tc_s =
      // 0.004 gives 0.5. A smaller tc follows the input faster.
      0.004 / (0.004 + tc) * value + (1 - 0.004 / (0.004 + tc)) * avg_prev
    }

    // variable "constants" for this closure
    val THRESHOLD = settings.THRESHOLD
    val tc_v1 = settings.tc_v1
    val tc_s = settings.tc_s

    // actual calculation of the event detector
    val v2 = (v, state.v1).zipped.map(_ - _)
    // v2 and v1 both read the previous average, so the deviation is measured before the average
    // absorbs the new row. zipped stops at the shorter list, so only as many columns as state.v1
    // holds are used.
    val v1 = (v, state.v1).zipped.map(ewma(_,_,tc_v1))
    val s = math.sqrt(v2.map(math.pow(_,2)).sum)
    // Example: a row of 0.2 against averages of 0 gives s = sqrt(3 * 0.04) ≈ 0.346 and avg_s ≈
    // 0.173, so s exceeds 1.65 * avg_s and the row counts as an event.
    val avg_s = ewma(s, state.avg_s, tc_s)

    // check the condition
    if (s > THRESHOLD * avg_s) {
      println(s"EVENT: $s, $avg_s")
      (true, EwmaState(v1, avg_s))
    } else
      (false, EwmaState(v1, avg_s))
  }
}
