/*
 * Runs a once-per-second SMS code countdown for two screens, chosen by kind. Kind 0 updates the
 * account security send button over a fixed 60 seconds. Kind 1 updates the credential login
 * summary view over a duration the caller gives. Each tick stores the remaining whole seconds on
 * the activity. onFinish clears the activity's timer field and re-enables sending.
 */
package app.settings

import android.os.CountDownTimer
import androidx.appcompat.app.AppCompatActivity
import app.auth.LoginMode
import com.obdavio.qinghuan.auth.CredentialLoginActivity
import com.obdavio.qinghuan.settings.AccountSecurityActivity

internal class SmsCountdownTimer(
    private val kind: Int,
    private val host: AppCompatActivity,
    millisInFuture: Long
) : CountDownTimer(millisInFuture, 1_000L) {

    constructor(activity: AccountSecurityActivity) : this(0, activity, 60_000L)

    constructor(activity: CredentialLoginActivity, millisInFuture: Long) : this(1, activity, millisInFuture)
    override fun onTick(millisUntilFinished: Long) {
        when (kind) {
            0 -> {
                val activity = host as AccountSecurityActivity
                // Adds 999 before dividing so the count rounds up: 59_001 ms left shows 60s, and 1
                // ms left shows 1s.
                activity.codeCountdownSeconds = ((millisUntilFinished + 999L) / 1_000L)
                activity.sendCodeButton?.apply {
                    text = "${activity.codeCountdownSeconds}s"
                    isEnabled = false
                    alpha = 0.55f
                }
            }

            else -> {
                val activity = host as CredentialLoginActivity
                activity.countdownSeconds = ((millisUntilFinished + 999) / 1_000)
                // The count is stored in every mode, but the summary view changes only while the
                // screen is in code-login mode.
                if (activity.mode == LoginMode.CODE) {
                    activity.binding.summaryView.text = "${activity.countdownSeconds}s"
                    activity.binding.summaryView.isEnabled = false
                }
            }
        }
    }

    override fun onFinish() {
        when (kind) {
            0 -> {
                val activity = host as AccountSecurityActivity
                activity.countDownTimer = null
                activity.codeCountdownSeconds = 0
                activity.sendCodeButton?.apply {
                    text = "重新获取"
                    isEnabled = true
                    alpha = 1f
                }
            }

            else -> {
                val activity = host as CredentialLoginActivity
                activity.countDownTimer = null
                activity.countdownSeconds = 0
                if (activity.mode == LoginMode.CODE) {
                    activity.binding.summaryView.text = "发送验证码"
                    activity.binding.summaryView.isEnabled = true
                }
            }
        }
    }
}
