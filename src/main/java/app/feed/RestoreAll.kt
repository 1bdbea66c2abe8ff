package app.feed

/**
 * The label is the request id, so retrying a pending restore reuses the same id.
 */
data class RestoreAll(val requestId: String) : PendingRecommend {
    override fun label(): String = requestId
}
