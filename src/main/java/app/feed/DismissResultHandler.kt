/*
 * Turns a server reply to a pending dismiss or restore-all request into the outcome handed to the
 * caller. It first checks that the request's user is still the current account; if not, it reports
 * Unauthorized. A success counts only when the reply echoes the pending record, and then
 * clearAccount(userId) is called on the pending store. Failures other than Network or Parsing also
 * call clearAccount. Every branch ends in DismissController.deliver.
 */
package app.feed

import com.obdavio.qinghuan.network.ApiFailure
import com.obdavio.qinghuan.network.ApiResult
import com.obdavio.qinghuan.network.DynamicDismissMutationResult
import com.obdavio.qinghuan.network.DynamicDismissRestoreResult

// kind 0 confirms a single dismiss mutation, any other kind a restore-all request.
class DismissResultHandler(
    val controller: DismissController,
    val userId: Long,
    val callback: (ApiResult<DynamicDismissOutcome?>) -> Unit,
    val pending: PendingDynamicDismiss,
    val kind: Int) : (ApiResult<*>) -> Unit {
    override fun invoke(result: ApiResult<*>) {
        when (kind) {
            0 -> {

                // The reply came after an account switch, so it is replaced by Unauthorized and
                // clearAccount is not called for this user.
                if (!controller.auth.isCurrentUser(userId)) DismissController.deliver(userId, ApiResult.Failure(ApiFailure.Unauthorized()), callback)
                else {
                    var result =
                        result
                    if (result is ApiResult.Success) {
                        // Both casts rely on kind 0 always being built with a DismissRequestKey
                        // and answered with a mutation result.
                        val mutation = result.value as DynamicDismissMutationResult
                        val key = pending as DismissRequestKey
                        // All three fields must match. For example, a reply with the same
                        // requestId and forum but dismissed=false, when true was sent, becomes a
                        // Parsing failure. It skips clearAccount, so the pending record stays for
                        // a retry.
                        result =
                            if (mutation.requestId == key.requestId &&
                                mutation.forumId == key.forumId &&
                                mutation.dismissed == key.dismissed
                            ) {
                                controller.store.store.clearAccount(userId)
                                ApiResult.Success(
                                    DynamicDismissOutcome(
                                        mutation.dismissedCount,
                                        mutation.forumId,
                                        mutation.dismissed
                                    )
                                )
                            } else ApiResult.Failure(
                                ApiFailure.Parsing(
                                    "服务器未确认本次动态推荐设置，请重试原操作"
                                )
                            )
                    } else if ((result as ApiResult.Failure).error !is ApiFailure.Network &&
                        result.error !is ApiFailure.Parsing
                    ) controller.store.store.clearAccount(userId)
                    // Network and Parsing failures skip clearAccount, so the pending record
                    // survives for a retry. Other failures are treated as final for this request.
                    DismissController.deliver(userId, result, callback)
                }
            }
            else -> { if (!controller.auth.isCurrentUser(userId))
                DismissController.deliver(userId, ApiResult.Failure(ApiFailure.Unauthorized()), callback)
            else {
                var result =
                    result
                if (result is ApiResult.Success) {
                    val restoreResult = result.value as DynamicDismissRestoreResult
                    // A restore is confirmed only when the reply carries the same requestId and
                    // reports zero items still dismissed. The outcome then carries the restored
                    // count and null forum and flag.
                    result =
                        if (restoreResult.requestId == (pending as RestoreAll).requestId &&
                            restoreResult.dismissedCount == 0
                        ) {
                            controller.store.store.clearAccount(userId)
                            ApiResult.Success(
                                DynamicDismissOutcome(0, null, null, restoreResult.restoredCount)
                            )
                        } else ApiResult.Failure(
                            ApiFailure.Parsing(
                                "服务器未确认恢复结果，请重试原操作"
                            )
                        )
                } else if ((result as ApiResult.Failure).error !is ApiFailure.Network &&
                    result.error !is ApiFailure.Parsing
                ) controller.store.store.clearAccount(userId)
                DismissController.deliver(userId, result, callback)
            }
            }
        }
    }
}
