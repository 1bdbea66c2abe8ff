/*
 * Handles taps on the verification screen. Kind 0 acts for real-person verification and any other
 * kind for real-name verification. Real-name verification stays locked until real-person status is
 * "approved". For either kind, a status of "not_submitted" or "rejected" opens the upload screen,
 * and any other status shows a status dialog.
 */
package app.profile

import android.content.Intent
import app.ui.widget.DialogSpec
import app.ui.widget.StyledDialog
import com.obdavio.qinghuan.network.AuthUser
import com.obdavio.qinghuan.profile.RealNameVerificationActivity
import com.obdavio.qinghuan.profile.RealPersonVerificationActivity
import com.obdavio.qinghuan.profile.VerificationActivity

class VerificationClickAction(
    private val user: AuthUser,
    private val activity: VerificationActivity,
    private val kind: Int
) : () -> Unit {
    override fun invoke() {
        when (kind) {
            0 -> {
                // Only these two statuses may start a new submission; "pending", "approved" or an
                // unknown value goes to the status dialog.
                if (user.realPersonStatus == "not_submitted" || user.realPersonStatus == "rejected") {
                    activity.startActivity(Intent(activity, RealPersonVerificationActivity::class.java))
                } else {
                    activity.showStatusDialog("真人认证", user.realPersonStatus)
                }
            }

            else -> {
                // Any real-person status except "approved" blocks real-name verification. The
                // dialog text depends on that status, and an unrecognised value asks the user to
                // sync again.
                if (user.realPersonStatus != "approved") {
                    StyledDialog(
                        activity,
                        DialogSpec(
                            "实名认证未解锁",
                            when (user.realPersonStatus) {
                                "not_submitted" -> "请先上传本人真实照片并等待平台审核通过。"
                                "rejected" -> "真人认证未通过，请重新上传本人真实照片提交审核。"
                                "pending" -> "真人照片仍在审核中，暂不能开始实名认证。"
                                else -> "当前无法确认真人认证状态，请重新同步后再试。"
                            },
                            null,
                            null,
                            -1,
                            null,
                            "知道了",
                            null,
                            null,
                            null,
                            true,
                            true,
                            null
                        )
                    ).show()
                } else if (user.realNameStatus == "not_submitted" || user.realNameStatus == "rejected") {
                    // Once real-person status is approved, realNameStatus decides the action by
                    // the same rule as in kind 0.
                    activity.startActivity(Intent(activity, RealNameVerificationActivity::class.java))
                } else {
                    activity.showStatusDialog("实名认证", user.realNameStatus)
                }
            }
        }
    }
}
