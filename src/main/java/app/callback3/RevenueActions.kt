/*
 * Dispatches RevenueActivity actions by kind and returns whatever the chosen call produces. Kinds
 * 0–2 load withdrawal info or detail pages, 3–5 each open AlipayBindActivity, 6–8 build the API
 * client, session store and PendingWithdrawalStore, and any other kind refreshes the balance.
 */
package app.callback3

import android.content.Intent
import com.obdavio.qinghuan.assets.AlipayBindActivity
import com.obdavio.qinghuan.assets.RevenueActivity
import com.obdavio.qinghuan.network.QinghuanApiClient
import app.auth.AuthSessionStore

class RevenueActions(
    private val activity: RevenueActivity,
    private val kind: Int,
) : () -> Any {
    override fun invoke(): Any = when (kind) {
        0 -> activity.loadWithdrawalInfo()
        1 -> activity.reloadDetails(reset = false)
        // The reload resets only when the list for the selected tab is still empty, and otherwise
        // keeps the list that is already loaded.
        2 -> activity.reloadDetails(
            reset = if (activity.selectedDetailTab == "收入明细") {
                activity.revenueLogs.isEmpty()
            } else {
                activity.withdrawals.isEmpty()
            },
        )

        3 -> activity.startActivity(
            Intent(activity, AlipayBindActivity::class.java),
        )

        4 -> activity.startActivity(
            Intent(activity, AlipayBindActivity::class.java),
        )

        5 -> activity.startActivity(
            Intent(activity, AlipayBindActivity::class.java),
        )

        6 -> QinghuanApiClient(activity)
        7 -> AuthSessionStore(activity)
        8 -> PendingWithdrawalStore(activity)
        else -> activity.refreshBalance()
    }
}
