package session

/** A user id with the session token that was current when a request started. */
data class UserScopedSession(val userId: Long, val token: String)
