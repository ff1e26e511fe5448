/*
 * Holds one sensor packet and its Argonaut JSON codec, which maps each field to a JSON key of the
 * same name.
 */
package com.brasalix.envoy.eventdetector

/**
 * Represents a sensor packet in Envoy.
 */

import argonaut._
import Argonaut._

case class DataPacket(
  sensorId: String,
  packetType: String,
  startTime: Double,
  endTime: Double,
  columns: List[DataPacket.Column],
  values: List[List[Double]]
)

object DataPacket {
  type Column = Map[String, String]
  implicit def dataPacketCodecJson: CodecJson[DataPacket] =
    // Keys match fields by position, so reordering either list silently swaps JSON keys.
    casecodec6(DataPacket.apply, DataPacket.unapply)(
      "sensorId","packetType","startTime","endTime","columns","values")
}
