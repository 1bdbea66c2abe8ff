// Stands for obfuscated internals of the AMap location SDK, which no registry serves.
// Written from the calls in app/dispatch/DispatchHolder.kt only; plain behaviour, no engine results.
package phone

import org.json.JSONObject

/** Hands phone-state flags to its reporter. */
class PhoneStateProvider(@JvmField val reporter: Reporter) {
    fun interface Reporter {
        fun report(flag: Long, data: JSONObject?)
    }
}
