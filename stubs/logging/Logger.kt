// Stands for obfuscated internals of the AMap location SDK, which no registry serves.
// Written from the calls in app/dispatch/DispatchHolder.kt only; plain behaviour, no engine results.
package logging

import android.util.Log

/** The SDK's logger; writes to the Android log. */
object Logger {
    @JvmStatic fun info(tag: String, message: String?) { Log.i(tag, message.orEmpty()) }
    @JvmStatic fun debug(tag: String, message: String?) { Log.d(tag, message.orEmpty()) }
    @JvmStatic fun warn(tag: String, message: String?, error: Throwable?) { Log.w(tag, message.orEmpty(), error) }
    @JvmStatic fun error(tag: String, error: Throwable?) { Log.e(tag, error?.message.orEmpty(), error) }
}
