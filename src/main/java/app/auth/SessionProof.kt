package app.auth

import com.obdavio.qinghuan.network.AuthSession

/**
 * Owner user id and token of a session, to be checked later against the current session.
 */
class SessionProof internal constructor(
    internal val ownerUserId: Long,
    internal val sessionToken: String,
) {
    /**
     * Checks whether the supplied session still carries the same owner and token.
     */
    fun matches(session: AuthSession?): Boolean {
        val expectedToken = sessionToken
        // A proof with no owner or a blank token never matches, even a session carrying the same
        // values.
        if (ownerUserId <= 0L || expectedToken.isBlank() || session == null) {
            return false
        }
        val currentUser = session.user
        return currentUser != null && currentUser.id == ownerUserId && session.token == expectedToken
    }

    override fun toString(): String {
        // Keeps the token value out of logs and string output.
        return "AuthenticatedSessionProof(ownerUserId=$ownerUserId, sessionToken=<redacted>)"
    }
}
