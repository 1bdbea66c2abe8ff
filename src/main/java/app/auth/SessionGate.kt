package app.auth

import android.content.Context

/**
 * Reads the stored auth session to answer questions about the current user.
 */
class SessionGate(context: Context) {
    val sessionStore = AuthSessionStore(context.applicationContext)

    /**
     * Returns the stored session's user id, or null when there is no session or the id is not positive.
     */
    fun getCurrentUserId(): Long? {
        // A stored user id of zero or below counts as no user, so callers never receive a
        // non-positive id.
        return sessionStore.loadSession()?.user?.id?.takeIf { it > 0L }
    }

    /**
     * Returns a proof of the stored session, or null when its user id or token is invalid.
     */
    fun getSessionProof(): SessionProof? {
        val session = sessionStore.loadSession() ?: return null
        val userId = session.user.id.takeIf { it > 0L } ?: return null
        val token = session.token.takeIf { it.isNotBlank() } ?: return null
        return SessionProof(userId, token)
    }

    /**
     * Checks whether the given user id is the stored session's user.
     */
    fun isCurrentUser(userId: Long): Boolean = getCurrentUserId() == userId

    /**
     * Checks whether a session proof still matches the current local session.
     */
    fun isProofValid(proof: SessionProof): Boolean {
        // Reloads the session on every check, so a proof stops matching once the stored owner or
        // token changes.
        return proof.matches(sessionStore.loadSession())
    }
}
