/*
 * Loads a JSON file of key/value records and turns it into a lookup from key to decoded value,
 * giving None if the file is not found or does not decode.
 */
package com.brasalix.envoy.settings

import java.io.FileNotFoundException

import argonaut.Argonaut._
import argonaut.{CodecJson, DecodeJson}

import scala.io.Source

case class GenericSettings[A: DecodeJson](key: String, value: A)

object LocalSettings {

  implicit def GenericSettingsCodecJson[A: CodecJson]: CodecJson[GenericSettings[A]] =
    casecodec2(GenericSettings.apply[A] _, GenericSettings.unapply[A])("key", "value")

  private def readFile(path: String): Option[String] = {
    try {
      val source = Source.fromFile(path)
      // The finally closes the source even if reading throws.
      try Some(source.mkString) finally source.close()
    } catch {
      case e: FileNotFoundException =>
        None
    }
  }

  def getSettings[A: CodecJson](path: String): Option[String => Option[A]] = {
    for {
      contents <- readFile(path)
      // One undecodable record makes the whole result None, and with duplicate keys the lookup
      // returns the first match.
      listOfGenericSettings <- contents.decodeOption[List[GenericSettings[A]]]
    } yield (key: String) => listOfGenericSettings.find(_.key == key).map(_.value)
  }
}
