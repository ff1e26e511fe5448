/*
 * Reads JSON data packets from one NATS streaming subject, runs each through an event detector
 * whose state is kept in an IORef, and publishes the detector's output as JSON to another subject.
 * Settings come from settings.json under the key "test", and the program prints an error instead
 * of connecting if they are absent. Subscriber callbacks write outputs into a Chan while a forked
 * publisher reads from it; after a line is read from standard input, None is written and the
 * program waits for that publisher.
 */
package com.brasalix.envoy

import io.nats.stan.{Connection, Message}
import argonaut._, Argonaut._
import com.brasalix.envoy.nats.Connection.withConnection
import com.brasalix.envoy.nats.Publisher.{asyncChan, publish}
import com.brasalix.envoy.nats.Subscriber._
import com.brasalix.envoy.eventdetector._, EventDetector._
import scalaz.OptionT
import scalaz.Scalaz._
import scalaz.concurrent.{Strategy, Chan}
import scalaz.effect.{IORef, IO, SafeApp}
import com.brasalix.envoy.state.State.withState
import com.brasalix.envoy.state.LocalState._
import com.brasalix.envoy.settings.LocalSettings._

object Main extends SafeApp {

  // Runs f on the given strategy without waiting for it to finish; the returned action waits for it
  def forkIO(f: => IO[Unit])(implicit s: Strategy): IO[IO[Unit]] = IO(s(f.unsafePerformIO())).map(done => IO(done()))

  /**
   * Adds input to state and returns the new total as both output and next state, e.g. input 3 with
   * state 4 gives (7, 7).
   */
  def transform(input: Int, state: Int): (Int, Int) = {
    val sum = state + input
    (sum, sum)
  }

  case class NatsSettings(server: String, inputStream: String, outputStream: String)
  implicit val NatsSettingsCodecJson: CodecJson[NatsSettings] = casecodec3(NatsSettings.apply, NatsSettings.unapply)("server", "inputStream", "outputStream")

  def loop(settings: NatsSettings) = { conn: Connection =>
    type DetectorState = Map[String, FunctionState]

    // Reads and writes the detector state under key "test" around handleEvent, then wraps the
    // action in OptionT so a None result skips the channel write in process.
    def step(store: IORef[DetectorState]) =
      withState(
        getState[String, FunctionState, IO](store).apply("test"),
        setState[String, FunctionState, IO](store).apply("test", _),
        handleEvent(parameters, _, _)
      ) andThen (OptionT(_))

    def process(store: IORef[DetectorState], chan: Chan[Option[String]]) = { msg: Message =>
      val eventuallyMessage = for {
        // A payload that fails to decode gives None, so it is dropped without touching the state
        // or the channel.
        packet <- OptionT(new String(msg.getData).decodeOption[DataPacket].pure[IO])
        output <- step(store)(packet)
        _ <- chan.write(Some(output.asJson.nospaces)).liftM[OptionT]
      } yield ()

      // Discards whether an output was produced, leaving a plain IO[Unit].
      eventuallyMessage.run.void
    }

    for {
      chan <- Chan.newChan[Option[String]]
      // Starts with only the "test" key, the one key step reads and writes.
      store <- IO.newIORef(Map("test" -> initialState): DetectorState)
      _ <- subscribe(conn, settings.inputStream, process(store, chan))
      published <- forkIO(asyncChan(chan, publish[IO](conn, settings.outputStream, _)))
      // Keep running until a line is read, then close the publishing channel
      _ <- IO.readLn
      _ <- chan.write(None)
      // Outputs still queued are published before the connection is closed
      _ <- published
    } yield ()
  }

  val settingsStore = getSettings[NatsSettings]("settings.json")
  val testSettings = settingsStore.flatMap { get => get("test") }

  /**
   * Runs the loop when settings were found, otherwise only prints the message.
   */
  val test = testSettings.cata(
    s => withConnection(s.server, loop(s)),
    IO.putStrLn("Could not retrieve settings.")
  )

  override def runc: IO[Unit] = test
}
