package chat.cache

/**
 * The signed-in user is identified only by this hash, which also selects the per-account cache
 * database.
 */
data class Account(
    val ownerHash: String,
)
