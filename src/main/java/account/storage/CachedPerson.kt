package account.storage

/**
 * The state of the pending account-data purge marker read by PendingPurgeStore: no marker,
 * an unreadable marker, or a marker naming the owner whose data is to be purged (CacheOwner).
 */
sealed interface CachedPerson

/** No purge marker: nothing of a deleted account is left to clear. */
object EmptyCacheOwner : CachedPerson {
    override fun toString(): String = "None"
}

/** A marker that could not be read or is malformed; it names no owner. */
object UnreadableCacheOwner : CachedPerson {
    override fun toString(): String = "Unreadable"
}
