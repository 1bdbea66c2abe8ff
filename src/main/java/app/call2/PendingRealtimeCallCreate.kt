package app.call2

/**
 * Immutable record of a call creation: request, target, mode, start seconds and termination flag.
 */
data class PendingRealtimeCallCreate(val requestId: String, val targetUserId: String, val mode: String, val startedAtSeconds: Long, val terminationRequested: Boolean)
