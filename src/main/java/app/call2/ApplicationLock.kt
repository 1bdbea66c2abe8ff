package app.call2

import android.content.Intent
import app.auth.AuthSessionStore

/**
 * Guards the pending call intents of ObjectPool. When the main screen receives an intent, entries
 * that were bound to another session than the signed-in one are dropped.
 */
object ApplicationLock {
    class Delegate {
        val lock = Any()
    }

    val delegate = Delegate()

    fun handleIntent(store: AuthSessionStore, intent: Intent?) {
        synchronized(delegate.lock) {
            ObjectPool.pool.entries.removeAll { !it.value.binding.matchesSession(store) }
        }
    }
}
