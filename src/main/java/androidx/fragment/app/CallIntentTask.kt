package androidx.fragment.app

import android.content.Intent
import app.call.CallSession

/** Hands a received intent to its session, run on the session's handler thread. */
class CallIntentTask(private val session: CallSession, private val intent: Intent?, private val kind: Int) : Runnable {
    override fun run() {
        session.onIntent(intent, kind)
    }
}
