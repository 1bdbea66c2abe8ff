// Stands for obfuscated internals of the AMap location SDK, which no registry serves.
// Written from the calls in app/util3/AppUtils.kt only; plain behaviour.
package app.util3

import android.util.Log

/** The SDK's log: written to the Android log. */
object LogHelper {
    @JvmStatic
    fun warn(tag: String, message: String?) {
        Log.w(tag, message ?: "")
    }

    @JvmStatic
    fun info(tag: String, message: String?) {
        Log.i(tag, message ?: "")
    }

    @JvmStatic
    fun error(tag: String, error: Throwable) {
        Log.e(tag, error.message ?: error.toString(), error)
    }
}
