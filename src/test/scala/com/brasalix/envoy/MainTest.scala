/*
 * Runs two end-to-end tests of Main. The first starts a nats-server on a free port with the stub
 * streaming server on it, drives Main.loop through a piped stdin, publishes packets as a sensor
 * client and reads the replies from "events". The second launches Main as a child JVM in an empty
 * directory and checks its message. Each startLoop must be paired with stop, because the loop
 * thread only finishes after a line reaches its stdin.
 */
package com.brasalix.envoy

import java.io.{PipedInputStream, PipedOutputStream}
import java.net.ServerSocket
import java.nio.file.Files
import java.util.concurrent.{CountDownLatch, LinkedBlockingQueue, TimeUnit}

import argonaut.Argonaut._
import com.brasalix.envoy.eventdetector.DataPacket
import com.brasalix.envoy.eventdetector.EventDetectorTest._
import com.brasalix.envoy.nats.Connection.withConnection
import io.nats.stan.{ConnectionFactory, Message, MessageHandler}
import org.junit.Assert._
import org.junit.Test

class MainTest {
  /**
   * Re-evaluates the by-name f after a 100 ms sleep on any Exception, up to 50 more times (about
   * five seconds). Once tries reaches zero the exception propagates.
   */
  private def retry[A](f: => A, tries: Int = 50): A =
    try f catch { case _: Exception if tries > 0 => Thread.sleep(100); retry(f, tries - 1) }

  /** Runs the loop as Main joins it; returns once it waits for its line, with the pipe that ends it. */
  private def startLoop(settings: Main.NatsSettings): (PipedOutputStream, Thread) = {
    val waiting = new CountDownLatch(1)
    // The first read call counts down the latch before blocking, so startLoop returns only once
    // the loop has reached its read of stdin.
    val stdin = new PipedInputStream {
      override def read(b: Array[Byte], off: Int, len: Int): Int = { waiting.countDown(); super.read(b, off, len) }
    }
    val line = new PipedOutputStream(stdin)
    // Console.withIn binds the pipe as stdin only for this thread's scope. withConnection opens
    // the connection to settings.server around Main.loop.
    val loop = new Thread(() => Console.withIn(stdin)(withConnection(settings.server, Main.loop(settings)).unsafePerformIO()))
    loop.start()
    // Fails the test if no read starts within 30 seconds.
    assertTrue(waiting.await(30, TimeUnit.SECONDS))
    (line, loop)
  }

  private def stop(line: PipedOutputStream, loop: Thread): Unit = {
    // The newline is the line the loop waits for; the loop thread must then end within 30 seconds
    // or the assertion fails.
    line.write("\n".getBytes)
    line.flush()
    loop.join(30000)
    assertFalse(loop.isAlive)
  }

  @Test def packetsInGiveEventPacketsOutAndTheDurableResumes(): Unit = {
    // Port 0 lets the OS pick a free port, which is released again so nats-server can bind it.
    val port = { val s = new ServerSocket(0); try s.getLocalPort finally s.close() }
    val nats = new ProcessBuilder("nats-server", "-a", "localhost", "-p", port.toString).start()
    try {
      val settings = Main.NatsSettings(s"nats://localhost:$port", "sensors", "events")
      // nats-server may still be starting, so connecting is retried.
      val streaming = retry(stubs.StreamingServer.start(settings.server, "test-cluster"))
      val cf = new ConnectionFactory("test-cluster", "sensor")
      cf.setNatsUrl(settings.server)
      val sensor = cf.createConnection()
      val outputs = new LinkedBlockingQueue[String]()
      // No durable name, so the sensor sees only messages published after this point; each body is
      // queued as text.
      sensor.subscribe("events", new MessageHandler {
        override def onMessage(m: Message): Unit = outputs.put(new String(m.getData))
      })
      def send(body: String): Unit = sensor.publish("sensors", body.getBytes)
      // Returns null if nothing arrives within 30 seconds, which then fails the assertions below.
      def next(): String = outputs.poll(30, TimeUnit.SECONDS)

      val (line, loop) = startLoop(settings)
      send(packet(quiet(10)).asJson.nospaces)
      // A malformed body must not yield output ahead of the event packet's, since the next two
      // outputs read are "[]" and then the event list.
      send("not a packet")
      send(packet(eventRows).asJson.nospaces)
      assertEquals("[]", next())
      val events = next().decodeOption[List[DataPacket]].get
      assertEquals(List(("event", 500)), events.map(e => (e.packetType, e.values.length)))
      stop(line, loop)

      // Published while no loop runs. The restarted loop's "[]" shows its subscription resumed and
      // received this stored packet.
      send(packet(quiet(10)).asJson.nospaces)
      val (again, resumed) = startLoop(settings)
      assertEquals("[]", next())
      stop(again, resumed)
      sensor.close()
      streaming.close()
    } finally nats.destroy()
  }

  @Test def withoutSettingsItSaysSoAndExits(): Unit = {
    val java = s"${System.getProperty("java.home")}/bin/java"
    // Reuses this JVM and classpath but runs in a fresh empty directory. Exit status 0 and the
    // message are both expected.
    val program = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "com.brasalix.envoy.Main")
      .directory(Files.createTempDirectory("no-settings").toFile).redirectErrorStream(true).start()
    program.getOutputStream.close()
    // Reads to end of stream before waitFor, so the child cannot block on a full output pipe;
    // stderr is merged in.
    val printed = scala.io.Source.fromInputStream(program.getInputStream).mkString
    assertEquals(0, program.waitFor())
    assertTrue(printed, printed.contains("Could not retrieve settings."))
  }
}
