/*
 * Reacts to two kinds of membership screen callbacks, picked by kind: kind 0 takes a payment
 * outcome as a SubscriberResult, and any other kind takes a newly chosen PayChannel. A successful
 * payment and a changed channel both clear the same four pending-order fields on the activity.
 * Both paths finish with render(), so the screen shows the new state.
 */
package app.callback3

import androidx.lifecycle.Lifecycle
import com.obdavio.qinghuan.assets.MembershipActivity

/** Handles MembershipActivity's payment results and payment method selection. */
class MembershipEventHandler(
    val activity: MembershipActivity,
    /** 0=支付结果 1=选择支付方式 */
    val kind: Int,
) : Function1<Any?, Unit> {
    /**
     * p1 is cast without a check, so a value of the wrong type for this kind throws
     * ClassCastException.
     */
    override fun invoke(p1: Any?) {
        when (kind) {
            0 -> {
                p1 as SubscriberResult
            // creatingOrder is cleared before the branch, so the flag is released for every
            // outcome, including pending and failure.
            activity.creatingOrder = false
            when (p1) {
                is LocationTimeoutTask -> {
                    activity.pendingOrder = null
                    activity.orderId = null
                    activity.pendingPlanId = null
                    activity.pendingPaymentMethod = null
                    activity.showDialog("购买成功", "星河平台已确认会员订单到账。")
                    // Reload now if visible, otherwise once the activity is started again
                    if (activity.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                        activity.reload()
                    } else {
                        activity.resumeRefresh = true
                    }
                }
                is GiftRecord -> activity.showDialog("等待确认", p1.a)
                is LocationListenerAdapter -> {
                    // The failure text is kept in paymentError as well as shown, so it stays on
                    // the activity for render() after the dialog.
                    activity.paymentError = p1.a
                    activity.showDialog("支付失败", p1.a)
                }
            }
                activity.render()
            }
            else -> {
                p1 as PayChannel
            // Picking the channel that is already selected does nothing. A different channel
            // discards the pending order, its id, plan and method.
            if (activity.selectedPaymentMethod != p1) {
                activity.selectedPaymentMethod = p1
                activity.pendingOrder = null
                activity.orderId = null
                activity.pendingPlanId = null
                activity.pendingPaymentMethod = null
                activity.render()
            }
            }
        }
    }
}
