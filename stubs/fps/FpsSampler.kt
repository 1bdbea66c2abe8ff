// Stands for obfuscated internals of the AMap location SDK, which no registry serves.
// Written from the calls in app/callback2/CallbackHost.kt only; plain behaviour, no engine results.
package fps

import android.content.Context
import thread.LooperHandler

/** Samples on a looper for a collector; holds what it was built with. */
class FpsSampler(@JvmField val context: Context, @JvmField val handler: LooperHandler, @JvmField val collector: FpsCollector)
