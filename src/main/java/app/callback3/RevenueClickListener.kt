/*
 * Handles taps on RevenueActivity tabs: kind 0 switches the detail tab and any other kind switches
 * the main tab. A switch redraws from cached data when it can and loads data only when the target
 * view has none.
 */
package app.callback3

import android.view.View
import com.obdavio.qinghuan.assets.RevenueActivity

class RevenueClickListener(
    private val activity: RevenueActivity,
    private val label: String,
    private val kind: Int,
) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (kind) {
            // Taps on the tab already selected, or any tap while logs are loading, are ignored so
            // that requests do not overlap.
            0 -> if (activity.selectedDetailTab != label && !activity.logsLoading) {
                activity.selectedDetailTab = label
                val hasCache = if (label == "收入明细") {
                    activity.revenueLogs.isNotEmpty()
                } else {
                    activity.withdrawals.isNotEmpty()
                }
                if (hasCache) {
                    activity.renderContent()
                } else activity.reloadDetails(reset = true)
            }

            else -> if (activity.selectedTab != label) {
                activity.selectedTab = label
                // Withdrawal info is fetched on the first switch to "提现" and afterwards only
                // rendered from the stored value.
                if (label == "提现" && activity.withdrawalInfo == null) {
                    activity.loadWithdrawalInfo()
                } else {
                    activity.renderContent()
                }
            }
        }
    }
}
