package app.call2

/**
 * Wraps one PendingRealtimeCallCreate; equality compares that record.
 */
data class Occupied(val pending: PendingRealtimeCallCreate)
