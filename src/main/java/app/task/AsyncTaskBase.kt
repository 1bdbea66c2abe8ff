package app.task

import android.os.Handler
import android.os.Looper

/** Work run off the main thread whose result is handed to [onSuccess] on the main thread, unless cancelled first. */
abstract class AsyncTaskBase : Runnable {
    @Volatile
    var cancelled = false

    abstract fun doInBackground(): Any?

    abstract fun onSuccess(result: Any?)

    override fun run() {
        if (cancelled) return
        val result = doInBackground()
        Handler(Looper.getMainLooper()).post { if (!cancelled) onSuccess(result) }
    }
}
