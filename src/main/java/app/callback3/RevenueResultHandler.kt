/*
 * Applies the revenue screen's network responses. kind selects asset log pages (0), withdrawal
 * record pages (1), the user (2) or withdrawal info (3 and any other value). Each branch settles
 * its slot with token before touching state, so a reply to a superseded request is dropped. It
 * then clears that branch's loading flag, stores either data or an error message, and calls
 * renderContent(). The two page branches append to the lists the activity already holds instead of
 * replacing them.
 */
package app.callback3

import com.obdavio.qinghuan.assets.RevenueActivity
import com.obdavio.qinghuan.network.ApiResult
import com.obdavio.qinghuan.network.AssetLogPage
import com.obdavio.qinghuan.network.AuthUser
import com.obdavio.qinghuan.network.WithdrawalInfo
import com.obdavio.qinghuan.network.WithdrawalPage

/** Applies RevenueActivity's asset log, withdrawal record, user and withdrawal info responses. */
class RevenueResultHandler(
    val activity: RevenueActivity,
    val token: Long,
    /** 0=收益日志 1=提现记录 2=余额 3=提现设置 */
    val kind: Int,
) : Function1<ApiResult<Any?>, Unit> {
    override fun invoke(result: ApiResult<Any?>) {
        when (kind) {
            0 -> {
                // Responses of superseded requests are ignored
                if (!activity.logsSlot.complete(token)) return
                activity.logsLoading = false
                when (result) {
                    is ApiResult.Success<Any?> -> {
                        val p = result.value as AssetLogPage
                        // The page numbers are stored from the response even when every entry in
                        // that page turns out to be already loaded.
                        activity.revenueLoaded = p.currentPage
                        activity.revenueTotal = p.lastPage
                        // Example: if revenueLogs holds ids 1, 2, 3 and the page brings 3, 4, only
                        // 4 is appended. Each incoming entry scans the whole existing list.
                        val pending = p.entries
                        // Only entries not loaded yet are appended
                        activity.revenueLogs.addAll(pending.filter { e -> activity.revenueLogs.none { it.id == e.id } })
                    }
                    is ApiResult.Failure -> activity.logsError = result.error.userMessage
                }
                activity.renderContent()
            }
            1 -> {
                if (!activity.logsSlot.complete(token)) return
                activity.logsLoading = false
                when (result) {
                    is ApiResult.Success<Any?> -> {
                        val p = result.value as WithdrawalPage
                        activity.withdrawalLoaded = p.currentPage
                        activity.withdrawalTotal = p.lastPage
                        val pending = p.entries
                        // Withdrawals are deduplicated by id the same way as asset logs, so a
                        // record already present is not added twice.
                        activity.withdrawals.addAll(pending.filter { e -> activity.withdrawals.none { it.id == e.id } })
                    }
                    is ApiResult.Failure -> activity.logsError = result.error.userMessage
                }
                activity.renderContent()
            }
            2 -> {
                if (!activity.balanceSlot.complete(token)) return
                activity.balanceSyncing = false
                when (result) {
                    is ApiResult.Success<Any?> -> {
                        val value = result.value as AuthUser
                        // The user is kept on the activity and also written to sessionStore, so
                        // both hold the refreshed user.
                        activity.user = value
                        activity.sessionStore.updateUser(value)
                    }
                    is ApiResult.Failure -> activity.balanceError = result.error.userMessage
                }
                activity.renderContent()
            }
            else -> {
                if (!activity.infoSlot.complete(token)) return
                activity.infoSyncing = false
                when (result) {
                    is ApiResult.Success<Any?> -> {
                        val value = result.value as WithdrawalInfo
                        activity.withdrawalInfo = value
                        val current = activity.selectedOptionId
                        val options = value.options
                        // Keep the current option if it is still offered, else fall back to the first one
                        val selected = if (options.any { it.id == current }) {
                            current
                        } else {
                            // Example: selectedOptionId "x" with options y and z gives "y". With
                            // no options at all, orEmpty() keeps the result non-null.
                            options.firstOrNull()?.id.orEmpty()
                        }
                        activity.selectedOptionId = selected
                    }
                    is ApiResult.Failure -> activity.infoError = result.error.userMessage
                }
                // Only this branch checks the lifecycle, and only before rendering.
                // withdrawalInfo, the selection and infoError are still updated for a finishing
                // activity.
                if (!activity.isFinishing && !activity.isDestroyed) {
                    activity.renderContent()
                }
            }
        }
    }
}
