// Stands for obfuscated internals of the AMap location SDK, which no registry serves.
// Written from the calls in app/callback2/CallbackHost.kt only; plain behaviour, no engine results.
package fps

import android.content.Context
import locator.ViewFinder

/** State of the FPS collector. */
class FpsCollector(@JvmField val context: Context, @JvmField val task: Runnable, @JvmField val listener: Any?) {
    @JvmField var handler: ViewFinder.Handler? = null
    @JvmField val lock = Any()
    @JvmField var sampler: FpsSampler? = null
    @JvmField var timer: Any? = null
}
