/*
 * Tests LocalSettings.getSettings. It reads a JSON array of key/value entries from a file and
 * returns a lookup by key, or None for the whole file.
 */
package com.brasalix.envoy.settings

import java.nio.file.Files

import com.brasalix.envoy.Main.NatsSettings
import org.junit.Assert._
import org.junit.Test

class LocalSettingsTest {
  /**
   * Each call writes into a new temporary directory, so tests never share a file.
   */
  private def file(json: String): String = {
    val path = Files.createTempDirectory("settings").resolve("settings.json")
    Files.write(path, json.getBytes("UTF-8"))
    path.toString
  }

  private val a = """{"server":"nats://a:1","inputStream":"in","outputStream":"out"}"""
  private val b = """{"server":"nats://b:2","inputStream":"in","outputStream":"out"}"""

  @Test def theFirstEntryUnderAKeyIsFound(): Unit = {
    // With a duplicate key the first entry wins. An absent key gives None.
    val get = LocalSettings.getSettings[NatsSettings](file(s"""[{"key":"test","value":$a},{"key":"test","value":$b}]""")).get
    assertEquals(Some(NatsSettings("nats://a:1", "in", "out")), get("test"))
    assertEquals(None, get("other"))
  }

  @Test def aMissingFileOrAnEntryThatDoesNotDecodeGivesNone(): Unit = {
    assertEquals(None, LocalSettings.getSettings[NatsSettings](file("[]") + ".missing"))
    // One entry whose value does not decode as NatsSettings makes the whole result None, even
    // though "test" is valid.
    assertEquals(None, LocalSettings.getSettings[NatsSettings](file(s"""[{"key":"test","value":$a},{"key":"x","value":1}]""")))
  }
}
