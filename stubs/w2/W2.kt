// Stands for obfuscated internals of the AMap location SDK, which no registry serves.
// Written from the calls in app/call/AppHelper.kt only; plain behaviour.
package w2

import android.os.IBinder

/** A device id service. */
interface a_2 {
    fun c(): String?
}

object b_2 {
    /** Wraps a binder; the service's protocol is not here, so no id is read. */
    fun c(binder: IBinder?): a_2 = object : a_2 {
        override fun c(): String? = null
    }
}
