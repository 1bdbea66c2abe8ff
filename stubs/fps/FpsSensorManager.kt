// Stands for obfuscated internals of the AMap location SDK, which no registry serves.
// Written from the calls in app/callback2/CallbackHost.kt only; plain behaviour, no engine results.
package fps

import locator.ViewFinder

/** State of the FPS sensor feature. */
class FpsSensorManager {
    @JvmField var handler: ViewFinder.Handler? = null
    @JvmField var initialized: Boolean = false
}
