package callsession

/**
 * The service-owned call waiting for its owner to end it, at most one. Every check and change to it
 * happens under synchronized(this).
 */
object CallOwnerRegistry {
    /** Owner ids are positive decimals with no leading zero. */
    val ownerUserIdPattern = Regex("[1-9][0-9]*")

    /** Marks that no call was pending. */
    val NO_PENDING = Any()

    /** Marks that the pending call belongs to another user. */
    val OWNER_MISMATCH = Any()

    var pendingCall: PendingCall? = null

    class PendingCall(val ownerUserId: String, val call: ServiceOwnedRealtimeCall)
}
