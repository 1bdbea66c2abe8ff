package relations

/** A user's block state after a toggle: [blocked] tells whether [userId] is now on the blacklist. */
data class BlockStateChanged(val blocked: Boolean, val userId: String)
