/*
 * Applies check-in results to CheckinActivity, chosen by kind: 0 takes a status load and any other
 * kind takes a claim result. A successful claim clears the stored request id, sets loading and
 * re-fetches status with a kind 0 callback, which clears loading again when it returns. A failed
 * claim keeps claimRequestId, so CheckinSupplier sends the same id on a retry.
 */
package app.callback3

import com.obdavio.qinghuan.assets.CheckinActivity
import com.obdavio.qinghuan.network.ApiResult
import com.obdavio.qinghuan.network.CheckinClaim
import com.obdavio.qinghuan.network.CheckinStatus

class CheckinResultCallback(
    private val activity: CheckinActivity,
    private val kind: Int,
) : (Any?) -> Unit {
    override fun invoke(p1: Any?): Unit = when (kind) {
        0 -> {
            val result = p1 as ApiResult<CheckinStatus>
            activity.loading = false
            when (result) {
                is ApiResult.Success -> activity.status = result.value
                is ApiResult.Failure -> activity.notice = result.error.userMessage
            }
            activity.renderContent()
        }

        else -> {
            val result = p1 as ApiResult<CheckinClaim>
            activity.claiming = false
            when (result) {
                is ApiResult.Success -> {
                    // Clearing the id makes the next claim generate a new UUID, while every
                    // failure path leaves it in place.
                    activity.claimRequestId = null
                    activity.notice = if (result.value.alreadyClaimed) {
                        "今日已领取过"
                    } else {
                        "签到成功，已获得 ${result.value.gold} 金币"
                    }
                    activity.loading = true
                    activity.renderContent()
                    activity.apiClient.checkinStatus(
                        CheckinResultCallback(activity, 0),
                    )
                    // Gives this branch a Unit value, so that the when expression used as the
                    // function body has type Unit.
                    Unit
                }

                is ApiResult.Failure -> {
                    activity.notice = result.error.userMessage
                    activity.renderContent()
                }
            }
        }
    }
}
