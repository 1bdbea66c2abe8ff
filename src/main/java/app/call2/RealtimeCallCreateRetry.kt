package app.call2

/** Sends a create request again after a network failure, as the next attempt of the same create. */
@Suppress("FunctionName")
fun RealtimeCallCreateRetry(
    retryCount: Int,
    sequence: Long,
    startedAtSeconds: Long,
    requestId: String,
    targetUserId: String,
    realtimeController: RealtimeCallController,
): Runnable = InvokeRunnable(1, ReportTask(retryCount + 1, sequence, startedAtSeconds, requestId, targetUserId, realtimeController))
