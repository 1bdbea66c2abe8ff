package chat.cache

/**
 * The signed-in user is identified only by this hash, which also selects the per-account cache
 * database. It identifies the cache partition of the currently signed-in user.
 */
data class Account(
    val ownerHash: String,
)
