// Stands for obfuscated internals of the Alipay SDK, which no registry serves.
// Written from the calls in app/util2/AppHelper.kt and app/util2/AppUtils.kt only; plain behaviour.
package analytics

import i3.H5PaySession

object EventLogger {
    /** Error report: nothing is sent. */
    @JvmStatic
    fun recordError(session: H5PaySession?, category: String, name: String, error: Throwable) {}
}
