package sollatix

/**
 * Key of one person load: the signed-in user, the SHA-256 of the session token and the person
 * asked for, so a new token or account never shares another session's result.
 */
data class PersonCacheKey(
    val userId: Long,
    val tokenDigest: String,
    val targetUserId: String,
)
