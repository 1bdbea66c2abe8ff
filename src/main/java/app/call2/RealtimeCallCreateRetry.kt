package app.call2

/** Sends a create request again after a network failure, as the next attempt of the same create. */
class RealtimeCallCreateRetry(
    val retryCount: Int,
    val sequence: Long,
    val startedAtSeconds: Long,
    val requestId: String,
    val targetUserId: String,
    val realtimeController: RealtimeCallController,
) : Runnable {
    override fun run() {
        realtimeController.createCall(requestId, targetUserId, retryCount + 1, sequence, startedAtSeconds)
    }
}
