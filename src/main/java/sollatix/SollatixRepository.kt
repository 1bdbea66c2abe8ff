package sollatix

import android.content.Context
import android.content.SharedPreferences
import app.auth.AuthSessionStore

/**
 * Local records of greetings (打招呼) the signed-in user has sent, per user, so a card shows
 * "greeted" without asking the server again. prefs is the privacy-consent store the splash screen
 * reads through the same object.
 */
class SollatixRepository(context: Context) {
    val appContext: Context = context.applicationContext
    val prefs: SharedPreferences =
        appContext.getSharedPreferences("qinghuan_privacy_consent_v1", Context.MODE_PRIVATE)
    private val records: SharedPreferences =
        appContext.getSharedPreferences("qinghuan_sollatix_records_v1", Context.MODE_PRIVATE)

    /** True when a greeting from userId to personId was recorded. */
    fun checkSollatixStatus(userId: Long, personId: String): Boolean =
        records.getStringSet(key(userId), emptySet())!!.contains(personId)

    fun hasGreeted(userId: Long, personId: String): Boolean = checkSollatixStatus(userId, personId)

    fun markAccosted(userId: Long, personId: String) {
        if (personId.isBlank()) return
        synchronized(LOCK) {
            val greeted = records.getStringSet(key(userId), emptySet())!!.toMutableSet()
            if (greeted.add(personId)) records.edit().putStringSet(key(userId), greeted).apply()
        }
    }

    fun recordGreet(userId: Long, personId: String) = markAccosted(userId, personId)

    private fun key(userId: Long) = "greeted_$userId"

    companion object {
        private val LOCK = Any()

        /**
         * Records, for the signed-in user of sessionStore, that a call has just connected (the time
         * of the last connected call); nothing is written when no one is signed in.
         */
        fun markConnected(sessionStore: AuthSessionStore) {
            val userId = sessionStore.currentUserId() ?: return
            sessionStore.appContext
                .getSharedPreferences("qinghuan_sollatix_records_v1", Context.MODE_PRIVATE)
                .edit().putLong("connected_$userId", System.currentTimeMillis()).apply()
        }
    }
}
