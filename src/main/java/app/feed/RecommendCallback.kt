/*
 * Callback whose kind decides between two jobs: starting or retrying a recommend-setting operation
 * through the controller's store, or applying a dismiss result to the controller. Kinds 0 and 2
 * take a result callback as their argument, read the current user's pending operation and dispatch
 * it, and report failures directly to that callback. Kind 1 takes the API result instead. Every
 * branch returns Unit.
 */
package app.feed

import com.obdavio.qinghuan.network.ApiFailure
import com.obdavio.qinghuan.network.ApiResult
import com.obdavio.qinghuan.network.DynamicDismissSummary
import java.util.Locale
import java.util.UUID

class RecommendCallback(
    val owner: DynamicFeedController,
    private val kind: Int
) : Function1<Any?, Any?> {

    @Suppress("UNCHECKED_CAST")
    override fun invoke(arg: Any?): Any? = when (kind) {
        0 -> {                               // restore all
            val callback = arg as (ApiResult<DynamicDismissOutcome?>) -> Unit
            val store = owner.store
            val userId = store.auth.getCurrentUserId()
            when {
                userId == null -> callback(ApiResult.Failure(ApiFailure.Unauthorized()))
                else -> {
                    val pending = store.pending.store.read(userId)
                    // Any other kind of pending operation blocks restore-all until it is retried.
                    when {
                        pending == null -> {
                            // A new request id is a random UUID lowercased with Locale.ROOT, so
                            // its text does not depend on the device locale.
                            store.dispatch(
                                userId,
                                RestoreAll(UUID.randomUUID().toString().lowercase(Locale.ROOT)),
                                callback
                            )
                        }
                        // Re-dispatching the stored RestoreAll reuses its request id, so a retry
                        // repeats the same request instead of creating a new one.
                        pending is RestoreAll -> store.dispatch(userId, pending, callback)
                        else -> callback(
                            ApiResult.Failure(
                                ApiFailure.Business(
                                    -1,
                                    "上一项动态推荐设置尚未确认，请先重试原操作"
                                )
                            )
                        )
                    }
                }
            }
            Unit
        }
        1 -> {                               // dismiss result
            val result = arg as ApiResult<DynamicDismissSummary>
            // This flag is cleared on both outcomes. On failure the count becomes null and the
            // error message is shown instead.
            owner.dismissing = false
            when (result) {
                is ApiResult.Success -> {
                    owner.reducedCount = result.value.dismissedCount
                    owner.dismissError = ""
                }
                is ApiResult.Failure -> {
                    owner.reducedCount = null
                    owner.dismissError = result.error.userMessage
                }
            }
            owner.render()
            Unit
        }
        else -> {                               // retry the pending setting
            val callback = arg as (ApiResult<DynamicDismissOutcome?>) -> Unit
            val store = owner.store
            val userId = store.auth.getCurrentUserId()
            when {
                userId == null -> callback(ApiResult.Failure(ApiFailure.Unauthorized()))
                else -> {
                    val op = store.pending.store.read(userId)
                    if (op == null) {
                        callback(ApiResult.Failure(ApiFailure.Business(-1, "没有待确认的动态推荐设置")))
                    } else store.dispatch(userId, op, callback)
                }
            }
            Unit
        }
    }
}
