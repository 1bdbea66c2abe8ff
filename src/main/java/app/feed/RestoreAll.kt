/*
 * Pending restore-all operation whose only data, the request id, serves as both labels.
 */
package app.feed

data class RestoreAll(val requestId: String) : PendingRecommend, PendingDynamicDismiss {
    override fun label(): String = requestId
    override val label: String get() = requestId
}
