package feed

import android.content.Context
import app.auth.SessionGate

/** A repository whose answers are handed on only while the user who asked is still signed in. */
class SessionBoundRepository(context: Context) {
    val sessionGuard = SessionGate(context.applicationContext)
}
