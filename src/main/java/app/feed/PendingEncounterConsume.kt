package app.feed

/** An encounter swipe sent to consumeEncounter and kept until the server answers. */
data class PendingEncounterConsume(val requestId: String, val targetUserId: String)

object PendingEncounterConsumeValidator {
    val requestIdPattern = Regex("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")
    val userIdPattern = Regex("[1-9][0-9]{0,9}")

    @JvmStatic
    fun valid(pending: PendingEncounterConsume): Boolean =
        requestIdPattern.matches(pending.requestId) && userIdPattern.matches(pending.targetUserId)
}

/** The stored record's exact keys. */
object EncounterConsumeStore {
    val keys = setOf("version", "requestId", "targetUserId")
}
