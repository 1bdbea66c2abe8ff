package sollatix

/**
 * A greeting request kept until the server confirms it, so a resend carries the same requestId.
 * messageHash identifies the greeting content it was made for; restored is stored as "checked".
 */
data class PendingSollatix(
    val requestId: String,
    val messageHash: String,
    val targetUserId: String,
    val restored: Boolean
)

/** The key of one stored pending greeting: owner hash, target and the target's hash. */
data class SollatixKey(val userHash: String, val targetUserId: String, val targetHash: String)

/** A stored greeting record is usable when its ids have the shapes the app creates. */
object SollatixValidator {
    private val requestIdPattern = Regex("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")
    private val userIdPattern = Regex("[1-9][0-9]{0,9}")
    private val hashPattern = Regex("[0-9a-f]{64}")

    fun isValid(pending: PendingSollatix): Boolean =
        requestIdPattern.matches(pending.requestId) &&
            userIdPattern.matches(pending.targetUserId) &&
            hashPattern.matches(pending.messageHash)
}
