/*
 * Handles the wallet screen's callbacks, chosen by kind: 0 takes a new PayChannel, 1 a recharge
 * warning confirmation ApiResult, and any other value a payment outcome as a SubscriberResult. A
 * channel change and a payment success both clear the same four pending-order fields. On payment
 * success, the user, recharge catalog and payment config are reloaded at once when the activity is
 * at least STARTED. Otherwise two flags are set instead.
 */
package app.callback3

import android.content.Intent
import androidx.lifecycle.Lifecycle
import com.obdavio.qinghuan.assets.RechargeWarningActivity
import com.obdavio.qinghuan.assets.WalletActivity
import com.obdavio.qinghuan.network.ApiResult
import com.obdavio.qinghuan.network.RechargeWarningConfirmation

/** Handles WalletActivity's payment method selection, recharge warning confirmation and recharge results. */
class WalletResultHandler(
    val activity: WalletActivity,
    /** 0=支付方式 1=充值警告确认结果 2=充值支付结果 */
    val kind: Int,
) : Function1<Any?, Unit> {
    override fun invoke(p1: Any?) {
        when (kind) {
            0 -> {
                p1 as PayChannel
                // Picking the channel that is already selected does nothing and skips rendering. A
                // different channel drops the pending order and its request id, plan and channel.
                if (activity.selectedChannel != p1) {
                    activity.selectedChannel = p1
                    activity.pendingOrder = null
                    activity.orderRequestId = null
                    activity.pendingPlanId = null
                    activity.pendingChannel = null
                    activity.renderContent()
                }
            }
            1 -> {
                p1 as ApiResult<RechargeWarningConfirmation>
                // For a finishing or destroyed activity this branch returns first, so
                // orderInProgress stays set and nothing renders.
                if (activity.isFinishing || activity.isDestroyed) return
                activity.orderInProgress = false
                when (p1) {
                    is ApiResult.Success<RechargeWarningConfirmation> -> {
                        activity.assetSyncNote = null
                        activity.startActivity(
                            Intent(activity, RechargeWarningActivity::class.java)
                                .putExtra("confirmation_id", p1.value.confirmationId)
                        )
                    }
                    is ApiResult.Failure -> activity.showMessageDialog("确认失败", p1.error.userMessage)
                }
                activity.renderContent()
            }
            else -> {
                p1 as SubscriberResult
                // orderInProgress is cleared before the branch, so it is released for every
                // outcome, pending and failure included.
                activity.orderInProgress = false
                when (p1) {
                    is LocationTimeoutTask -> {
                        activity.pendingOrder = null
                        activity.orderRequestId = null
                        activity.pendingPlanId = null
                        activity.pendingChannel = null
                        activity.showMessageDialog("充值成功", "星河平台已确认金币到账。")
                        // Refresh now if visible, otherwise once the activity is started again
                        if (activity.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                            activity.loadCurrentUser()
                            activity.loadRechargeCatalog()
                            activity.loadPaymentConfig()
                        } else {
                            // Only the balance and catalog get pending flags here. The immediate
                            // path also calls loadPaymentConfig().
                            activity.balanceSyncPending = true
                            activity.rechargeCatalogPending = true
                        }
                    }
                    is GiftRecord -> activity.showMessageDialog("等待确认", p1.a)
                    is LocationListenerAdapter -> activity.showMessageDialog("支付失败", p1.a)
                }
                activity.renderContent()
            }
        }
    }
}
