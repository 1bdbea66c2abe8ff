// Stands for obfuscated internals of the AMap location SDK, which no registry serves.
// Written from the calls in app/dispatch/DispatchHolder.kt only; plain behaviour, no engine results.
package gnss

import algo.SoftFilter
import looper.AmapLooper

/** State of the soft-GNSS engine. */
class SoftGnss {
    @JvmField var state: Int = 0
    @JvmField var filter: SoftFilter? = null
    @JvmField var looper: AmapLooper? = null
}
