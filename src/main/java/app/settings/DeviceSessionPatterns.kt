package app.settings

/** The shape a device session id must have before it is stored or sent for a revoke. */
object DeviceSessionPatterns {
    val sessionIdPattern = Regex("[A-Za-z0-9_-]{1,64}")

    /** A pending revoke may be stored or retried only with a UUID request id and a well-formed session id. */
    fun isValid(pending: PendingSessionRevoke): Boolean =
        pending.requestId.matches(RequestIdPattern) && sessionIdPattern.matches(pending.sessionId)
}
