/*
 * Tests State.withState wired to LocalState's get and set over an IORef map, with Main.transform
 * as the step. The map is read afterwards to check what was stored.
 */
package com.brasalix.envoy.state

import com.brasalix.envoy.Main.transform
import org.junit.Assert._
import org.junit.Test
import scalaz.effect.IO
import LocalState._

class StateTest {
  private def step(store: scalaz.effect.IORef[Map[String, Int]], key: String) =
    State.withState(getState[String, Int, IO](store).apply(key), setState[String, Int, IO](store).apply(key, _), transform)

  @Test def aPresentKeyRunsFAndStoresItsNextState(): Unit = {
    val store = IO.newIORef(Map("test" -> 2)).unsafePerformIO()
    // Stored 2 and input 3 give 5, which is both returned and written back under the same key.
    assertEquals(Some(5), step(store, "test")(3).unsafePerformIO())
    assertEquals(Map("test" -> 5), store.read.unsafePerformIO())
  }

  @Test def aMissingKeyGivesNoneAndLeavesTheMap(): Unit = {
    val store = IO.newIORef(Map("test" -> 2)).unsafePerformIO()
    // A missing key yields None, and the map is not written.
    assertEquals(None, step(store, "other")(3).unsafePerformIO())
    assertEquals(Map("test" -> 2), store.read.unsafePerformIO())
  }
}
