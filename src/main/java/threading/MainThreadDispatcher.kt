package threading

import android.os.Handler
import android.os.Looper

/** Runs work on the main thread. */
object MainThreadDispatcher {
    @JvmStatic
    val handler = Handler(Looper.getMainLooper())

    @JvmStatic
    fun post(task: Runnable) {
        handler.post(task)
    }
}
