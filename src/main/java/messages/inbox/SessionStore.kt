package messages.inbox

import android.content.Context
import app.auth.AuthSessionStore

/**
 * Local per-conversation inbox state ("qinghuan_message_state_v1"), keyed "<ownerUserId>_<peerId>..."
 * so it can be dropped per conversation, per account or entirely. Access holds [LOCK].
 */
class SessionStore(context: Context) {
    private val appContext = context.applicationContext
    private val prefs = appContext.getSharedPreferences("qinghuan_message_state_v1", Context.MODE_PRIVATE)

    /** Drops the signed-in account's state of the conversation with peerId. */
    fun clear(peerId: String): Boolean = synchronized(LOCK) {
        val owner = AuthSessionStore(appContext).currentUserId() ?: return false
        removeWhere { it.startsWith("${owner}_${peerId}_") || it == "${owner}_$peerId" }
    }

    fun clearAccount(userId: Long): Boolean = synchronized(LOCK) {
        if (userId <= 0L) return false
        removeWhere { it.startsWith("${userId}_") }
    }

    fun clearLocalState(): Boolean = synchronized(LOCK) {
        prefs.edit().clear().commit() && prefs.all.isEmpty()
    }

    private fun removeWhere(match: (String) -> Boolean): Boolean {
        val keys = prefs.all.keys.filter(match)
        if (keys.isEmpty()) return true
        return prefs.edit().apply { keys.forEach(::remove) }.commit() && keys.none(prefs::contains)
    }

    companion object {
        val LOCK = Any()
    }
}
