package http

/** A request that is still under way. */
interface PendingAccostStore
