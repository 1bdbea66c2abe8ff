package app.settings

/**
 * Revoke to retry: request id, target session and expected current-session flag.
 */
data class PendingSessionRevoke(
    val requestId: String,
    val sessionId: String,
    val expectedCurrent: Boolean
)
