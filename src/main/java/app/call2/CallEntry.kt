/*
 * Registry record for one call, holding room, owner and runtime plus the mutable lifecycle state,
 * callbacks and whether a terminal report was sent.
 */
package app.call2

class CallEntry(
    val roomId: String,
    val ownerUserId: String,
    val runtime: RealtimeCallController,
) {
    /**
     * Starts waiting for the service; CallServiceRegistry cancels only entries still in this state
     * and stops or reports only SERVICE_OWNED ones.
     */
    var state = CallEntryState.PENDING_SERVICE_START
    var callbacks: CallServiceCallbacks? = null
    var terminalReported = false

    /**
     * Equality and hash include the mutable fields, so changing state, callbacks or
     * terminalReported changes both results.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CallEntry) return false
        return roomId == other.roomId &&
            ownerUserId == other.ownerUserId &&
            runtime == other.runtime &&
            state == other.state &&
            callbacks == other.callbacks &&
            terminalReported == other.terminalReported
    }

    override fun hashCode(): Int {
        var result = roomId.hashCode()
        result = 31 * result + ownerUserId.hashCode()
        result = 31 * result + runtime.hashCode()
        result = 31 * result + state.hashCode()
        result = 31 * result + (callbacks?.hashCode() ?: 0)
        result = 31 * result + terminalReported.hashCode()
        return result
    }

    override fun toString(): String =
        "Entry(roomId=$roomId, ownerUserId=$ownerUserId, runtime=$runtime, state=$state, " +
            "callbacks=$callbacks, terminalReported=$terminalReported)"
}
