// Stands for obfuscated internals of the AMap location SDK, which no registry serves.
// Written from the calls in app/dispatch/DispatchHolder.kt only; plain behaviour, no engine results.
package events

import looper.AmapLooper

/** Told when a worker looper is ready. */
interface LooperCallback {
    fun onLooperPrepared(q: AmapLooper)
}
