package chat.cache

/** Identifies the cache partition of the currently signed-in user. */
data class Account(
    val ownerHash: String,
)
