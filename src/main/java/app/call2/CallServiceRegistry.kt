/*
 * Tracks the single current call entry and hands off its runtime when the entry ends. Each method
 * checks and clears current inside synchronized(this), then calls release or the terminal callback
 * after leaving the lock.
 */
package app.call2

object CallServiceRegistry {

    var current: CallEntry? = null

    private val ROOM_ID_PATTERN = Regex("[1-9][0-9]*")
    private val PENDING_LOCK = Any()
    private val OWNED_LOCK = Any()

    fun cancelPendingStart(
        roomId: String,
        runtime: RealtimeCallController,
    ): Boolean {
        val released = synchronized(this) {
            val entry = current
            // Runtime is matched by identity, and only an entry still waiting for its service
            // start can be cancelled.
            if (entry == null || entry.roomId != roomId || entry.runtime !== runtime ||
                entry.state != CallEntryState.PENDING_SERVICE_START
            ) {
                return false
            }
            current = null
            entry.runtime
        }
        released.release()
        return true
    }

    fun stopOwned(roomId: String, ownerUserId: String) {
        val runtime = synchronized(this) {
            val entry = current
            // Needs the same room and owner and an entry the service already owns; otherwise
            // nothing happens.
            if (entry == null || entry.roomId != roomId || entry.ownerUserId != ownerUserId ||
                entry.state != CallEntryState.SERVICE_OWNED
            ) {
                null
            } else {
                current = null
                entry.runtime
            }
        } ?: return
        runtime.release()
    }

    fun reportTerminal(runtime: RealtimeCallController) {
        val callback = synchronized(this) {
            val entry = current
            if (entry == null || entry.runtime !== runtime ||
                entry.state != CallEntryState.SERVICE_OWNED || entry.terminalReported
            ) {
                return
            }
            // Without callbacks the flag stays unset, so a later call can still report once
            // callbacks exist.
            val callbacks = entry.callbacks ?: return
            entry.terminalReported = true
            callbacks.onTerminal
        }
        callback.invoke()
    }
}
