// Stands for obfuscated internals of the AMap location SDK, which no registry serves.
// Written from the calls in app/dispatch/DispatchHolder.kt only; plain behaviour, no engine results.
package looper

import android.os.Looper

/** A worker looper. */
class AmapLooper(@JvmField val looper: Looper)
