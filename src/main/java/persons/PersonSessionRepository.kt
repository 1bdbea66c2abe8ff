package persons

import android.content.Context
import app.auth.SessionGate

/** Person lookups whose answers are handed on only while the user who asked is still signed in. */
class PersonSessionRepository(context: Context) {
    val sessionGuard = SessionGate(context.applicationContext)
}
