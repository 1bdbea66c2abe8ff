// Stands for obfuscated internals of the AMap location SDK, which no registry serves.
// Written from the calls in app/callback2/CallbackHost.kt only; plain behaviour, no engine results.
package state

import locator.ViewFinder

/** Holds the handler of the activity state. */
class ActivityState {
    @JvmField var handler: ViewFinder.Handler? = null
}
