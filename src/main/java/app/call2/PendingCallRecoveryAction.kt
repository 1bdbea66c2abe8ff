/*
 * Handles the server's answer to a pending-call lookup and decides whether to clear local intent,
 * report uncertainty, settle locally or adopt the server's call. An answer is dropped if the
 * logged-in user has changed or the controller's createEpoch no longer equals the generation
 * captured at construction. A server call counts as this request only when the owner is the
 * caller, the target is the callee, CallMatcher accepts the mode, and it was created no more than
 * five seconds before requestedAtSeconds.
 */
package app.call2

import app.matching.CallMatcher
import com.obdavio.qinghuan.network.ApiResult
import com.obdavio.qinghuan.network.PendingRealtimeCall

class PendingCallRecoveryAction(
    val controller: RealtimeCallController,
    val generation: Long,
    val targetUserId: String,
    val requestedAtSeconds: Long,
    val localCallState: CallIntentState,
) : Function1<ApiResult<PendingRealtimeCall>, Unit> {
    override fun invoke(result: ApiResult<PendingRealtimeCall>) {
        // A stale answer from an earlier user or create epoch must not touch the current
        // controller, so it is dropped with no message.
        if (!controller.isLoggedInUserCurrent() ||
            generation != controller.createEpoch
        ) {
            return
        }
        when (result) {
            is ApiResult.Failure -> controller.showError("无法确认呼叫是否创建：${result.error.userMessage}")
            is ApiResult.Success -> {
                val call = result.value.call
                // An ended call that matches the request means the previous call already finished,
                // so the stored request is cleared; the message shown depends on whether
                // clearPendingRequest succeeded.
                if (call != null && call.ended &&
                    call.callerUserId == controller.ownerUserId &&
                    call.calleeUserId == targetUserId &&
                    CallMatcher.modeMatches(call, controller.ownerUserId, targetUserId, controller.mode) &&
                    call.createdAtSeconds >= requestedAtSeconds - 5
                ) {
                    controller.showError(
                        if (controller.clearPendingRequest()) "上次呼叫已经结束，请重新发起"
                        else "上次呼叫已经结束，但本地待确认意图清理失败",
                    )
                } else if (call == null && !controller.localStopped) {
                    // No call on the server and no local stop: the create intent tied to
                    // localCallState is dropped, and the message depends on whether that clearing
                    // succeeded.
                    controller.showError(
                        if (controller.clearPendingCreate(localCallState)) "服务器未确认呼叫创建，请重试"
                        else "服务器确认没有待处理呼叫，但本地创建意图清理失败",
                    )
                } else {
                    // Only a live call from this owner to this target, created since the request, is adopted
                    val matchesRequest = call != null && !call.ended &&
                        call.callerUserId == controller.ownerUserId &&
                        call.calleeUserId == targetUserId &&
                        CallMatcher.modeMatches(call, controller.ownerUserId, targetUserId, controller.mode) &&
                        call.createdAtSeconds >= requestedAtSeconds - 5
                    // Here a null call implies localStopped, so it settles locally; example with
                    // requestedAtSeconds 1000: a live matching call created at 996 is adopted, one
                    // created at 994 yields UNCERTAIN_RECOVERY.
                    val decision = when {
                        call == null && controller.localStopped -> PendingConversationRead.COMPLETE_LOCAL
                        call == null -> PendingConversationRead.UNCERTAIN_RECOVERY
                        !matchesRequest -> PendingConversationRead.UNCERTAIN_RECOVERY
                        else -> PendingConversationRead.ADOPT_MATCHING
                    }
                    when (decision) {
                        PendingConversationRead.UNCERTAIN_RECOVERY -> controller.showError("无法确认呼叫是否创建，请稍后重试")
                        PendingConversationRead.COMPLETE_LOCAL -> controller.settleCall(EndReason.NO_PENDING_CALL, localCallState)
                        else -> {
                            // If adoptServerCall refuses, lifecycle stays unchanged and no
                            // recovery or timeout is scheduled.
                            if (call == null || !controller.adoptServerCall(call, targetUserId)) return
                            controller.lifecycle = CreateSettlement.SETTLED
                            // A call adopted after a local stop goes to recovery; otherwise it is
                            // logged and an action timeout is armed.
                            if (controller.localStopped) controller.scheduleRecovery()
                            else {
                                controller.logger.record(call)
                                controller.scheduleActionTimeout()
                            }
                        }
                    }
                }
            }
        }
    }
}
