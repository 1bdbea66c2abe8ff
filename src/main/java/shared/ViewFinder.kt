package shared

import app.call2.CallIntentState
import app.call2.NoIntent
import app.call2.StateProvider

/** Maps the stateless intent providers to their intent state. */
object ViewFinder {
    /** NoneState (and any other stateless provider) stands for "no create intent". */
    @JvmStatic
    fun stateOf(provider: StateProvider): CallIntentState = NoIntent
}
