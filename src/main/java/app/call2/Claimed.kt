package app.call2

/**
 * Wraps one PendingRealtimeCallCreate; equality compares that record.
 */
data class Claimed(val pending: PendingRealtimeCallCreate)
