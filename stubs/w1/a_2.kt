// Stands for obfuscated internals of the AMap location SDK, which no registry serves.
// Written from the calls in app/call/AppHelper.kt only; plain behaviour.
package w1

import android.content.Context

/** Gives a device id, or null. */
interface a_2 {
    fun h(context: Context): String?
}
