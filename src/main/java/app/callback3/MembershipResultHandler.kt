/*
 * Applies network responses for the membership screen, with kind choosing the user branch (0), the
 * plan list branch (1) or the payment config branch (2 and any other value). Each branch first
 * completes its own slot with token and compares generation with sessionGeneration. Only the
 * latest request of the current session, for an activity that is neither finishing nor destroyed,
 * changes state. An accepted response sets data or an error message on the matching fields and
 * ends in render().
 */
package app.callback3

import billing.MembershipContent
import com.obdavio.qinghuan.assets.MembershipActivity
import com.obdavio.qinghuan.network.ApiResult
import com.obdavio.qinghuan.network.AuthUser
import com.obdavio.qinghuan.network.PaymentConfig
import com.obdavio.qinghuan.network.RemoteMembershipPlan

/** Applies MembershipActivity's user, plan and payment config responses. */
class MembershipResultHandler(
    val activity: MembershipActivity,
    val token: Long,
    val generation: Int,
    /** 0=用户 1=套餐 2=支付配置 */
    val kind: Int,
) : Function1<ApiResult<Any?>, Unit> {
    /**
     * The casts of result.value are unchecked, so the kind given at construction must match the
     * response type or a ClassCastException is thrown.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(result: ApiResult<Any?>) {
        when (kind) {
            0 -> {
                // Stale responses and responses for a closing activity are ignored
                if (!activity.currentUserSlot.complete(token) || generation != activity.sessionGeneration || activity.isFinishing || activity.isDestroyed) return
                activity.syncing = false
                when (result) {
                    is ApiResult.Success<Any?> -> {
                        val value = result.value as AuthUser
                        // The shared counter is advanced only when updateUser returns true. An
                        // update that returns false leaves it unchanged.
                        if (activity.sessionProvider.value.updateUser(value)) {
                            IdGenerator.nextId.incrementAndGet()
                        }
                    }
                    is ApiResult.Failure -> activity.syncError = result.error.userMessage
                }
                activity.render()
            }
            1 -> {
                if (!activity.plansSlot.complete(token) || generation != activity.sessionGeneration || activity.isFinishing || activity.isDestroyed) return
                activity.loadingPlans = false
                when (result) {
                    is ApiResult.Success<Any?> -> {
                        val plans = result.value as List<RemoteMembershipPlan>
                        activity.plans = plans
                        // Example: with selectedPlanId "b" and plans a, b, c, "b" is kept. If the
                        // new list lacks "b", the first plan "a" is chosen, and an empty list
                        // gives null.
                        val current = activity.selectedPlanId?.takeIf { id ->
                            plans.any { it.id == id }
                        }
                        activity.selectedPlanId = current ?: plans.firstOrNull()?.id
                    }
                    is ApiResult.Failure -> {
                        // On failure the list and the selection are cleared together, so no plan
                        // id outlives the list it came from.
                        activity.plans = emptyList()
                        activity.selectedPlanId = null
                        activity.plansError = result.error.userMessage
                    }
                }
                activity.render()
            }
            else -> {
                if (!activity.paymentConfigSlot.complete(token) || generation != activity.sessionGeneration || activity.isFinishing || activity.isDestroyed) return
                // For a non-success result the as? cast yields null, so paymentConfig is set to
                // null as well.
                val success = result as? ApiResult.Success<Any?>
                activity.paymentConfig = success?.value as PaymentConfig?
                if (success != null) {
                    val current = activity.selectedPaymentMethod
                    val available = MembershipContent.availableChannels(success.value as PaymentConfig)
                    // This is the same keep-or-first rule as for plans, applied to the channels
                    // availableChannels derives from the config. If none are available, the
                    // selection becomes null.
                    activity.selectedPaymentMethod = current?.takeIf { it in available } ?: available.firstOrNull()
                } else if (result is ApiResult.Failure) {
                    activity.selectedPaymentMethod = null
                    activity.paymentError = (result as ApiResult.Failure).error.userMessage
                }
                activity.render()
            }
        }
    }
}
