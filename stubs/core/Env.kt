// Stands for obfuscated internals of the AMap location SDK, which no registry serves.
// Written from the calls in app/dispatch/DispatchHolder.kt only; plain behaviour, no engine results.
package core

import android.os.Handler
import android.util.Log
import looper.AmapLooper

/** Environment helpers: error reporting (to the log) and handler creation on a looper. */
object Env {
    class Handlers {
        fun create(looper: AmapLooper, callback: Handler.Callback?): LooperHandler = LooperHandler(looper.looper, callback)
    }

    /** A handler on a worker looper; release drops whatever is still queued on it. */
    class LooperHandler(looper: android.os.Looper, callback: Handler.Callback?) : Handler(looper, callback) {
        fun release() {
            removeCallbacksAndMessages(null)
        }
    }

    @JvmField val handlers = Handlers()

    @JvmStatic
    fun report(error: Throwable) {
        Log.w("Env", error)
    }
}
