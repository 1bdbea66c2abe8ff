/*
 * Maps an integer action code to one behaviour of the account security screen. Most codes are
 * click handlers that open a security sub-screen, finish the activity, request a verification code
 * or drive the two-step mobile-change flow. The remaining codes build helper objects for lazy
 * properties or read the screen mode. Because the result type is Any, one class serves both uses:
 * handlers yield Unit and initializers yield the built object. All state is read from and written
 * to the passed activity.
 */
package app.settings

import android.content.Intent
import android.widget.Toast
import app.ui.DialogHelper
import com.obdavio.qinghuan.network.QinghuanApiClient
import com.obdavio.qinghuan.settings.AccountSecurityActivity
import com.obdavio.qinghuan.settings.SafetySettingsActivity

/** Lazy initializers and click handlers of the account security screen, selected by [action]. */
class AccountSecurityItemAction(
    private val activity: AccountSecurityActivity,
    private val action: Int,
) : Function0<Any> {
    /**
     * Codes 0 to 2 and 4 each hand a different AccountSecurityMode to the same helper, so adding a
     * sub-screen means adding a mode and a code here.
     */
    override operator fun invoke(): Any = when (action) {
        0 -> {
            AlertUtils.openAccountSecurity(activity, AccountSecurityMode.MOBILE)
            Unit
        }
        1 -> {
            AlertUtils.openAccountSecurity(activity, AccountSecurityMode.PASSWORD)
            Unit
        }
        2 -> {
            AlertUtils.openAccountSecurity(activity, AccountSecurityMode.DEVICES)
            Unit
        }
        3 -> {
            activity.startActivity(
                Intent(activity, SafetySettingsActivity::class.java).putExtra("mode", "BLACKLIST"),
            )
            Unit
        }
        4 -> {
            AlertUtils.openAccountSecurity(activity, AccountSecurityMode.DELETE)
            Unit
        }
        5 -> {
            activity.handleAction()
            Unit
        }
        6 -> {
            activity.finish()
            Unit
        }
        7 -> {
            activity.requestVerificationCode(MobileChangeStep.CURRENT)
            Unit
        }
        8 -> {
            activity.requestVerificationCode(MobileChangeStep.NEW)
            Unit
        }
        9 -> {
            // Code 9 is the primary button of the mobile-change flow. In step CURRENT it only
            // checks the current code and moves to step NEW; in any other step it validates
            // everything and submits.
            if (activity.step == MobileChangeStep.CURRENT) {
                if (!InputValidator.isValidCode(activity.currentMobileCode)) {
                    Toast.makeText(activity, "请输入 6 位当前手机号验证码", Toast.LENGTH_SHORT).show()
                } else {
                    activity.resetStepState()
                    activity.step = MobileChangeStep.NEW
                    activity.renderStep()
                }
            } else if (!activity.isSubmitting) {
                // Checks stop at the first failure and show one toast each. The current code is
                // checked again because step NEW can be reached with it edited or reset.
                if (!InputValidator.isValidCode(activity.currentMobileCode)) {
                    Toast.makeText(activity, "请重新验证当前手机号", Toast.LENGTH_SHORT).show()
                } else if (!InputValidator.mobilePattern.matches(activity.newMobile)) {
                    Toast.makeText(activity, "请输入正确的新手机号", Toast.LENGTH_SHORT).show()
                } else if (activity.newMobile == activity.user?.mobile) {
                    Toast.makeText(activity, "新手机号不能与当前手机号相同", Toast.LENGTH_SHORT).show()
                } else if (!InputValidator.isValidCode(activity.newMobileCode)) {
                    Toast.makeText(activity, "请输入 6 位新手机号验证码", Toast.LENGTH_SHORT).show()
                } else {
                    // The flag and the disabled button are set before the network call, so a
                    // second tap cannot start another request. AccountSecurityCallback2 with code
                    // 2 receives the result.
                    activity.isSubmitting = true
                    activity.submitButton?.apply {
                        isEnabled = false
                        alpha = 0.6f
                        text = "正在提交…"
                    }
                    activity.apiClient.changeMobile(
                        activity.currentMobileCode,
                        activity.newMobile.trim(),
                        activity.newMobileCode,
                        AccountSecurityCallback2(activity, 2),
                    )
                }
            }
            Unit
        }
        // Code 10 goes back to step CURRENT, but not during a submission.
        10 -> {
            if (!activity.isSubmitting) {
                activity.resetStepState()
                activity.step = MobileChangeStep.CURRENT
                activity.renderStep()
            }
            Unit
        }
        11 -> {
            activity.refreshContent()
            Unit
        }
        12 -> {
            activity.refreshContent()
            Unit
        }
        // Codes 13 and 15 to 17 return new objects for lazy properties rather than Unit.
        13 -> DialogHelper(activity)
        14 -> {
            activity.finish()
            Unit
        }
        15 -> QinghuanApiClient(activity)
        16 -> SettingsRepository(activity)
        17 -> AccountSecurityRepository(activity)
        else -> runCatching {
            // A missing extra becomes "", and valueOf then throws. That error, like any unknown
            // name, is caught and gives OVERVIEW. valueOf is case-sensitive: "PASSWORD" gives
            // PASSWORD, while "password" gives OVERVIEW.
            AccountSecurityMode.valueOf(activity.intent.getStringExtra("mode") ?: "")
        }.getOrDefault(AccountSecurityMode.OVERVIEW)
    }
}
