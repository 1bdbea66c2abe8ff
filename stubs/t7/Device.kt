// Stands for obfuscated internals of the AMap location SDK, which no registry serves.
// Written from the calls in app/call/AppHelper.kt only; plain behaviour.
package t7

import android.os.Build

object a_2 {
    /** The platform's SDK level. */
    fun p(): Int = Build.VERSION.SDK_INT
}
