package http

/** Looks up, starts and cancels the pending request of a key. */
interface ResultCallback {
    fun get(request: RequestKey): PendingAccostStore?

    fun post(request: RequestKey): PendingAccostStore?

    fun cancelRequest(request: RequestKey)
}
