/*
 * Records one pending dismiss request. Its requestId serves as the label, and later server replies
 * are matched against that label.
 */
package app.feed

data class DismissRequestKey(
    val requestId: String,
    val forumId: String,
    val dismissed: Boolean,
) : PendingDynamicDismiss {
    override val label: String
        get() = requestId

    override fun toString(): String = "Set(requestId=$requestId, forumId=$forumId, dismissed=$dismissed)"
}
