/*
 * Runs a pure state step: read state, apply f, store the next state, return the output.
 */
package com.brasalix.envoy.state

import scalaz.Scalaz._
import scalaz.{Monad, OptionT}

object State {
  def withState[Input, Output, State, M[_]: Monad](getState: M[Option[State]],
                                                   setState: State => M[Unit],
                                                   f:        (Input, State) => (Output, State)) =
    (input: Input) => {
      val canFail = for {
        // A None from getState skips f and setState, giving None.
        state <- OptionT(getState)
        (output, nextState) = f(input, state)
        _      <- setState(nextState).liftM[OptionT]
      } yield output
      canFail.run
    }
}
