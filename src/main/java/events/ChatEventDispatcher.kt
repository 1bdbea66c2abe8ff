package events

import android.os.Handler
import android.os.Looper

/** Runs chat event work on the main thread, after the current message. */
class ChatEventDispatcher {
    private val handler = Handler(Looper.getMainLooper())

    fun post(task: Runnable) {
        handler.post(task)
    }
}
