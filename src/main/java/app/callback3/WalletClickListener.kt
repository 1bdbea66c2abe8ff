/*
 * Handles the three click targets of the wallet screen, chosen by kind: 0 closes the activity, 1
 * opens revenue after gender and verification checks, and any other value opens
 * CoinDetailActivity. The revenue path reads the user from the activity, falling back to the
 * stored session. It then either shows a dialog leading to verification or starts RevenueActivity.
 */
package app.callback3

import app.callback.DialogClickHandler
import android.content.Intent
import android.view.View
import com.obdavio.qinghuan.assets.CoinDetailActivity
import com.obdavio.qinghuan.assets.RevenueActivity
import com.obdavio.qinghuan.assets.WalletActivity
import app.ui.widget.DialogSpec
import app.ui.widget.StyledDialog
import app.profile.Gender
import userinfo.toGenderPreference

/** Click actions of WalletActivity. */
class WalletClickListener(
    val activity: WalletActivity,
    /** 0=返回 1=我的收益 2=金币明细 */
    val kind: Int,
) : View.OnClickListener {
    override fun onClick(view: View) {
        when (kind) {
            0 -> activity.finish()
            1 -> {
                // loadSession() is consulted only when activity.user is null. If both are null,
                // user stays null.
                val user = activity.user ?: activity.sessionProvider.loadSession()?.user
                // Revenue is only available to female accounts with approved real-name verification
                if (user?.gender.toGenderPreference() == Gender.FEMALE) {
                    // Any status other than exactly "approved", including a null user or status,
                    // shows the verification dialog instead of opening revenue.
                    if (user?.realNameStatus != "approved") {
                        // Kind 8 selects this handler's action. In the DialogSpec it follows the
                        // "去认证" label, while the "取消" label is followed by null.
                        val handler = DialogClickHandler(activity, 8)
                        StyledDialog(
                            activity,
                            DialogSpec(
                                "完成认证后可查看收益",
                                "我的收益仅对已完成实名认证的女生账号开放。",
                                null,
                                null,
                                -1,
                                null,
                                "去认证",
                                handler,
                                "取消",
                                null,
                                true,
                                true,
                                null
                            )
                        ).show()
                    } else {
                        activity.startActivity(Intent(activity, RevenueActivity::class.java))
                    }
                }
            }
            else -> activity.startActivity(Intent(activity, CoinDetailActivity::class.java))
        }
    }
}
