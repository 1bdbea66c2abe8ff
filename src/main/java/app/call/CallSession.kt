package app.call

import android.content.Intent
import android.os.Handler

/** Receives broadcast intents on its own thread: [analytics] is that thread's handler, null once stopped. */
interface CallSession {
    val analytics: Handler?

    fun onIntent(intent: Intent?, kind: Int)
}
