/*
 * Handles the result of a realtime call-create request. A success is accepted only when the echoed
 * requestId matches and the controller adopts the server call. A failure that classifyFailure maps
 * to a state ends the flow and releases the controller. Other failures retry network errors with
 * backoff, reconcile once retries run out, or show an error. After a local stop, business
 * rejections settle locally and other failures reconcile.
 */
package app.call2

import com.obdavio.qinghuan.network.ApiFailure
import com.obdavio.qinghuan.network.ApiResult
import com.obdavio.qinghuan.network.RealtimeCallMutation

/** 处理实时呼叫创建请求的结果；只对当前登录用户的同一创建批次生效。 */
class RealtimeCallCreateCallback(val retryCount: Int, val sequence: Long, val startedAtSeconds: Long, val requestId: String, val targetUserId: String, val realtimeController: RealtimeCallController) : Function1<ApiResult<RealtimeCallMutation>, Unit> {

    override fun invoke(result: ApiResult<RealtimeCallMutation>) {
        // Drops results for another user, or results from an older batch once createEpoch has
        // moved past this sequence.
        if (!realtimeController.isLoggedInUserCurrent() || sequence != realtimeController.createEpoch) return
        val logger = realtimeController.logger
        when (result) {
            is ApiResult.Success -> {
            val mutation = result.value
            // A mismatch shows an error and leaves the lifecycle unchanged.
            if (mutation.requestId != requestId) { realtimeController.showError("服务器呼叫创建幂等标识不匹配"); return }
            if (!realtimeController.adoptServerCall(mutation.call, targetUserId)) return
            realtimeController.lifecycle = CreateSettlement.SETTLED
            // If the call was stopped locally while the request was in flight, recovery is
            // scheduled instead of reporting the call.
            if (realtimeController.localStopped) realtimeController.scheduleRecovery() else { logger.onCallEnded(mutation.call); realtimeController.scheduleActionTimeout() }
        }
            is ApiResult.Failure -> {
            val failureState = RealtimeCallController.classifyFailure(result.error)
            if (failureState != null) {
                realtimeController.clearPendingRequest(); realtimeController.lifecycle = CreateSettlement.SETTLED; logger.onState(failureState); realtimeController.release()
                return
            }
            // NORMAL applies whenever the call is not locally stopped; otherwise the failure type
            // decides the handling.
            when (if (!realtimeController.localStopped) FailureHandling.NORMAL else when (result.error) {
                is ApiFailure.Business -> FailureHandling.COMPLETE_LOCAL; else -> FailureHandling.RECONCILE_PENDING
            }) {
                FailureHandling.NORMAL -> when { result.error is ApiFailure.Network && retryCount < 2 -> {
                    realtimeController.lifecycle = CreateSettlement.AMBIGUOUS
                    logger.onRoomError(result.error.userMessage)
                    // 退避：从 1 秒起每次翻倍，最长 4 秒
                    var delayMs = 1000L
                    // Only retryCount 0 or 1 reaches this code. For 0 the loop is skipped and the
                    // delay is 1000 ms; for 1 the loop doubles it once to 2000 ms.
                    if (retryCount + 1 > 1) {
                        for (i in 0 until retryCount.coerceAtMost(62)) {
                            if (delayMs >= 4000L || delayMs > 2000L) { delayMs = 4000L; break }
                            delayMs = (delayMs * 2L).coerceAtMost(4000L)
                        }
                    }
                    // The retry reuses the same requestId and sequence, so its result still passes
                    // the stale check and the requestId match.
                    realtimeController.handler.postDelayed(RealtimeCallCreateRetry(retryCount, sequence, startedAtSeconds, requestId, targetUserId, realtimeController), delayMs)
                }
                // Once network retries are used up, the outcome is treated as unknown and
                // reconciled with the server.
                result.error is ApiFailure.Network -> { realtimeController.lifecycle = CreateSettlement.AMBIGUOUS; realtimeController.onReconcileResult(sequence, targetUserId, startedAtSeconds) }
                else -> realtimeController.showError(if (result.error is ApiFailure.Business && !realtimeController.clearPendingRequest()) "服务器已拒绝创建呼叫，但本地待确认意图清理失败" else result.error.userMessage)
            }
                // A business rejection after a local stop ends the call locally with
                // CREATE_REJECTED.
                FailureHandling.COMPLETE_LOCAL -> realtimeController.settleCall(EndReason.CREATE_REJECTED, null)
                FailureHandling.RECONCILE_PENDING -> { realtimeController.lifecycle = CreateSettlement.AMBIGUOUS; realtimeController.onReconcileResult(sequence, targetUserId, startedAtSeconds) }
            }
        }
        }
    }
}
