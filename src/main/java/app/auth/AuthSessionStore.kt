/*
 * Stores the signed-in account's session as encrypted JSON in private SharedPreferences, decrypts
 * it on load and caches the result in a companion SessionCache matched against the stored
 * envelope. The session methods run under one companion lock shared by every instance, so the
 * nested loadSession calls inside save, clear and update re-enter the same monitor, and callers
 * can hold LOCK to group work. A successful save that changes account, or any clear, first ends
 * the previous account's owned call, cancels two fixed notifications, dispatches realtime sync and
 * hands the user ids to SessionCleanup. The alias methods near the end all route into loadSession,
 * clearSession or updateUser.
 */
package app.auth

import android.content.Context
import androidx.core.app.NotificationManagerCompat
import app.call.AppHelper
import app.call2.RealtimeSyncLifecycle
import app.chat.util.ChatCacheHelper
import app.realtime.ConnectivityListeners
import cache.SessionCache
import cleanup.SessionCleanup
import com.bumptech.glide.c_2
import com.google.gson.Gson
import com.obdavio.qinghuan.network.AuthSession
import com.obdavio.qinghuan.network.AuthUser

class AuthSessionStore(context: Context) {
    val appContext: Context = context.applicationContext
    val prefs = appContext.getSharedPreferences("qinghuan_auth_session_v1", Context.MODE_PRIVATE)
    private val gson = Gson()

    /**
     * Runs action only if the stored session belongs to userId and holds exactly expectedToken,
     * and returns whether it ran. Because action runs inside the lock, no save or clear can swap
     * the session while it runs. Non-positive ids, blank tokens or no session give false without
     * running it.
     */
    fun runIfSessionMatches(userId: Long, expectedToken: String, action: () -> Unit): Boolean = synchronized(sessionLock) {
        val session = loadSession()
        if (userId <= 0L || expectedToken.isBlank() || session == null || session.user.id != userId || session.token != expectedToken) {
            false
        } else {
            action()
            true
        }
    }

    fun saveSession(
        user: AuthUser,
        method: LoginMethod
    ): Boolean = synchronized(sessionLock) {
        if (user.id <= 0L || user.token.isBlank()) return false
        // Read before anything is written, so later steps can tell an account switch from a
        // re-save of the same account.
        val previousUserId = loadSession()?.user?.id?.takeIf { it > 0L }
        val session = AuthSession(user.token, user, method.name, System.currentTimeMillis())
        // If encryption fails, the stored prefs stay untouched but the cache is dropped and false
        // is returned.
        val encrypted = runCatching { CryptoUtil.encrypt(gson.toJson(session)) }.getOrNull()
            ?: run {
                sessionCache.clear()
                return false
            }
        // An error thrown by the call check and a commit() that returns false both end up as false
        // through getOrDefault.
        val committed = runCatching {
            // A different account may only be stored once the previous account's call runtime has stopped.
            if (previousUserId != null && previousUserId != user.id && !AppHelper.endOwnedCall(appContext, previousUserId)) {
                error("Unable to stop the previous account call runtime")
            }
            // commit() is synchronous, so the cache below is updated only after the envelope is
            // really on disk.
            prefs.edit()
                .putInt("schema_version", 2)
                .putString("encrypted_session", encrypted.payload)
                .putString("initialization_vector", encrypted.initializationVector)
                .commit()
        }.getOrDefault(false)
        if (committed) {
            appContext.applicationContext
                .getSharedPreferences("qinghuan_session_invalidation_v1", Context.MODE_PRIVATE)
                .edit()
                .clear()
                .apply()
            // The cache is primed with the exact envelope just written, so the next loadSession
            // matches it and skips decryption.
            sessionCache.envelope = AuthSessionEnvelope(2, encrypted.payload, encrypted.initializationVector)
            sessionCache.session = session
            // True on first sign-in (previousUserId is null) and on any account switch, but not
            // when the same account is saved again.
            if (user.id > 0L && previousUserId != user.id) {
                val notificationManager = NotificationManagerCompat.from(appContext.applicationContext)
                notificationManager.cancel(null, 4301)
                notificationManager.cancel(null, 4302)
                RealtimeSyncLifecycle.dispatchToMain(appContext)
            }
            // Runs after every successful save, including re-saves of the same account, with the
            // previous id possibly null.
            SessionCleanup.cleanupOther(appContext, previousUserId, user.id)
        } else {
            // The cache is dropped after a failed write so the next load re-reads whatever prefs
            // actually hold.
            sessionCache.clear()
        }
        committed
    }

    fun loadSession(): AuthSession? = synchronized(sessionLock) {
        val schema = prefs.getInt("schema_version", 0)
        val payload = prefs.getString("encrypted_session", null)
        val iv = prefs.getString("initialization_vector", null)
        // Only schema 2 with both fields present counts. Anything else reads as signed out, but
        // the prefs themselves are not deleted here.
        val envelope = if (schema == 2 && !payload.isNullOrBlank() && !iv.isNullOrBlank()) {
            AuthSessionEnvelope(schema, payload, iv)
        } else {
            null
        }
        if (envelope == null) {
            sessionCache.clear()
            return null
        }
        // The decrypted session is reused while the stored envelope is unchanged.
        val cached = (sessionCache.session as AuthSession?)?.takeIf { sessionCache.envelope == envelope }
        if (cached != null) return cached
        val session = runCatching {
            gson.fromJson(CryptoUtil.decrypt(envelope.payload, envelope.initializationVector), AuthSession::class.java)
        }.getOrNull()
        // A payload that decrypts but has a blank token or non-positive id is treated as no
        // session, and the prefs are left as they are.
        if (session == null || session.token.isBlank() || session.user.id <= 0L) {
            sessionCache.clear()
            return null
        }
        sessionCache.envelope = envelope
        sessionCache.session = session
        session
    }

    fun clearSession(): Boolean = synchronized(sessionLock) {
        // Returns false and clears nothing if the owned call of the stored account cannot be
        // ended.
        val userId = loadSession()?.user?.id?.takeIf { it > 0L }
        // Computed while the session still exists, because the prefs are wiped before
        // ChatCacheHelper.closeDatabase receives it.
        val userFolder = userId?.let { c_2.s(it) }
        if (userId != null && !AppHelper.endOwnedCall(appContext, userId)) {
            return false
        }
        ConnectivityListeners.release()
        userFolder?.let { ChatCacheHelper.closeDatabase(it) }
        // clear() drops every key in this file, avatar_revision included.
        val cleared = prefs.edit().clear().commit()
        sessionCache.clear()
        val notificationManager = NotificationManagerCompat.from(appContext.applicationContext)
        notificationManager.cancel(null, 4301)
        notificationManager.cancel(null, 4302)
        RealtimeSyncLifecycle.dispatchToMain(appContext)
        // userId is null here when no valid session was stored.
        SessionCleanup.cleanup(appContext, userId)
        cleared
    }

    /**
     * Only the same account may be updated. A blank token on user keeps the stored token, and an
     * unreadable stored loginMethod returns false. The nested saveSession re-enters the same lock
     * and, with an unchanged id, skips the notification and sync steps.
     */
    fun updateUser(user: AuthUser): Boolean = synchronized(sessionLock) {
        val current = loadSession() ?: return false
        if (current.user.id <= 0L || user.id != current.user.id) return false
        val token = user.token.ifBlank { current.token }
        val method = runCatching { LoginMethod.valueOf(current.loginMethod) }.getOrNull() ?: return false
        val saved = saveSession(user.copy(token = token), method)
        // Bumped only after a successful save with a changed avatar, for example from 3 to 4.
        // apply() writes it asynchronously.
        if (saved && current.user.avatar != user.avatar) prefs.edit()
            .putLong("avatar_revision", prefs.getLong("avatar_revision", 0L) + 1L)
            .apply()
        saved
    }

    // The other names callers use for the members above.
    fun load(): AuthSession? = loadSession()
    fun currentSession(): AuthSession? = loadSession()
    fun readSession(): AuthSession? = loadSession()
    fun clear(): Boolean = clearSession()
    fun currentToken(): String? = loadSession()?.token?.takeIf { it.isNotBlank() }
    fun currentUserId(): Long? = loadSession()?.user?.id?.takeIf { it > 0L }
    fun saveUser(user: AuthUser): Boolean = updateUser(user)
    fun getUser(user: AuthUser): Boolean = updateUser(user)
    /** Stores [session] as it is (its current city included) in place of the same account's session. */
    fun replaceSession(session: AuthSession): Boolean = synchronized(sessionLock) {
        // Unlike saveSession, this skips call shutdown, notifications and cleanup, and keeps the
        // login method and timestamp the given session carries.
        val current = loadSession() ?: return false
        if (session.user.id != current.user.id || session.token.isBlank()) return false
        val encrypted = runCatching { CryptoUtil.encrypt(gson.toJson(session)) }.getOrNull() ?: return false
        val committed = prefs.edit().putInt("schema_version", 2).putString("encrypted_session", encrypted.payload)
            .putString("initialization_vector", encrypted.initializationVector).commit()
        if (committed) {
            sessionCache.envelope = AuthSessionEnvelope(2, encrypted.payload, encrypted.initializationVector)
            sessionCache.session = session
        }
        committed
    }

    companion object {
        /**
         * The lock and cache sit in the companion because getInstance builds a new store on every
         * call, so only shared state keeps those stores consistent.
         */
        private val sessionLock = Any()
        val sessionCache = SessionCache(22, false)
        val LOCK: Any get() = sessionLock
        fun getInstance(context: Context): AuthSessionStore = AuthSessionStore(context)
    }
}
