/*
 * Receives API results for the credential login screen, with mode choosing how to handle them: 0
 * for login, 1 for the one-click runtime config, and any other value for sending an SMS code. A
 * successful login is saved as the session, and the user is routed to the main screen or to
 * profile setup while the task is cleared. On failure, loading stops or the code button is
 * re-enabled, and the error's user message is shown.
 */
package app.auth

import android.content.Intent
import android.widget.Toast
import app.profile.RemoteProfileStore
import app.settings.SmsCountdownTimer
import app.ui.widget.showTransientNotice
import com.obdavio.qinghuan.auth.CredentialLoginActivity
import com.obdavio.qinghuan.auth.ProfileSetupActivity
import com.obdavio.qinghuan.main.MainActivity
import com.obdavio.qinghuan.network.ApiResult
import com.obdavio.qinghuan.network.AuthUser
import com.obdavio.qinghuan.network.OneClickRuntimeConfig
import com.obdavio.qinghuan.network.SmsSendReceipt

class LoginResultCallback(val activity: CredentialLoginActivity, val mode: Int) : (Any?) -> Unit {
    override fun invoke(result: Any?) {
        // The result must be an ApiResult; anything else throws ClassCastException here.
        result as ApiResult<*>
        when (mode) {
            0 -> { // Login response callback
                if (result is ApiResult.Success<*>) {
                    val user = result.value as AuthUser
                    val loginMethod = if (activity.mode == LoginMode.CODE) LoginMethod.VERIFICATION_CODE else LoginMethod.PASSWORD
                    // If the session cannot be saved, the screen stays open with loading stopped
                    // and a notice shown.
                    if (!AuthSessionStore(activity).saveSession(user, loginMethod)) {
                        activity.setLoading(false)
                        showTransientNotice(activity.binding.credentialRoot, "安全保存登录状态失败，请重试")
                    } else {
                        RemoteProfileStore(activity).saveIfCurrent(user)
                        AuthSessionStore(activity.applicationContext)
                        CryptoUtil.isProfileComplete(user)
                        // Route by the profile of the user now held in the stored session
                        val storedUser = AuthSessionStore(activity.applicationContext).loadSession()?.user
                        // A missing stored user counts as an incomplete profile and leads to
                        // profile setup.
                        val profileComplete = storedUser != null && CryptoUtil.isProfileComplete(storedUser)
                        activity.startActivity(Intent(activity, if (profileComplete) MainActivity::class.java else ProfileSetupActivity::class.java))
                        // Finishing the whole task keeps back navigation from returning to the
                        // login screens.
                        activity.finishAffinity()
                    }
                } else if (result is ApiResult.Failure) {
                    activity.setLoading(false)
                    showTransientNotice(activity.binding.credentialRoot, result.error.userMessage)
                } else {
                    throw NoWhenBranchMatchedException()
                }
            }
            1 -> { // One click runtime config callback
                // Results that arrive after the activity is finishing or destroyed are dropped,
                // and failures are ignored.
                if (!activity.isFinishing && !activity.isDestroyed) {
                    if (result is ApiResult.Success<*>) {
                        LegalLinks.setConfig(result.value as OneClickRuntimeConfig)
                    }
                }
            }
            else -> { // Send login code callback
                if (result is ApiResult.Success<*>) {
                    Toast.makeText(activity, "验证码请求已受理，请注意查收", Toast.LENGTH_SHORT).show()
                    // The receipt's seconds become milliseconds; for example, 60 gives a 60000 ms
                    // countdown.
                    val timerDuration = (result.value as SmsSendReceipt).resendAfterSeconds
                    // Any running countdown is cancelled before it is replaced, so only one
                    // countdown drives the screen.
                    activity.countDownTimer?.cancel()
                    activity.countDownTimer = SmsCountdownTimer(activity, timerDuration * 1000L).start()
                } else if (result is ApiResult.Failure) {
                    activity.binding.summaryView.isEnabled = true
                    showTransientNotice(activity.binding.credentialRoot, result.error.userMessage)
                } else {
                    throw NoWhenBranchMatchedException()
                }
            }
        }
    }
}
