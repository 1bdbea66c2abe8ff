package app.feed

/** A dismiss request on the dynamic feed kept until the server confirms it; label is its request id. */
interface PendingDynamicDismiss {
    val label: String
}

/** Dismiss (or undismiss) one post from recommendations. */
typealias PendingDismissSet = DismissRequestKey

/** Restore every dismissed post. */
typealias PendingDismissRestore = RestoreAll

/** A pending recommendation change; label() is its request id. */
interface PendingRecommend {
    fun label(): String
}

/** Request ids are lowercase UUIDs and post/user ids positive decimal numbers. */
object PendingDynamicDismissValidator {
    val requestIdPattern = Regex("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")
    val idPattern = Regex("[1-9][0-9]{0,19}")

    @JvmStatic
    fun valid(pending: PendingDynamicDismiss): Boolean = when (pending) {
        is DismissRequestKey -> requestIdPattern.matches(pending.requestId) && idPattern.matches(pending.forumId)
        is PendingDismissRestore -> requestIdPattern.matches(pending.requestId)
        else -> false
    }
}
