package sollatix

/** A "show fewer like this" change for a recommended user, kept until the server confirms it. */
data class PendingRecommendationSetting(val requestId: String, val targetUserId: String, val dismissed: Boolean)

object RecommendationSettingValidator {
    val requestIdPattern = Regex("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")
    val userIdPattern = Regex("[1-9][0-9]{0,9}")

    @JvmStatic
    fun valid(pending: PendingRecommendationSetting): Boolean =
        requestIdPattern.matches(pending.requestId) && userIdPattern.matches(pending.targetUserId)
}
