/*
 * Builds LoginActivity's lazily created API client and one-click sign-in controller, and turns the
 * carrier token from a one-click attempt into a stored session. The controller's callbacks either
 * close the screen with a notice, open customer service, or pass the SDK's result JSON to
 * exchangeToken. exchangeToken parses the token, sends it through the client, saves the session
 * and profile, closes the SDK page, and opens the main screen or profile setup. Throughout, it
 * reads and writes the activity's requestHandle, loginPageShowing and authState.
 */
package app.auth

import android.content.Intent
import app.profile.RemoteProfileStore
import com.mobile.auth.gatewayauth.model.TokenRet
import com.obdavio.qinghuan.auth.LoginActivity
import com.obdavio.qinghuan.auth.ProfileSetupActivity
import com.obdavio.qinghuan.main.MainActivity
import com.obdavio.qinghuan.network.ApiRequestHandle
import com.obdavio.qinghuan.network.ApiResult
import com.obdavio.qinghuan.network.AuthUser
import com.obdavio.qinghuan.network.QinghuanApiClient
import com.obdavio.qinghuan.support.CustomerServiceActivity

/**
 * Lazy initializer for LoginActivity. Index 0 builds the API client, any other index the one-click
 * sign-in controller wired to the screen.
 */
class LoginStateFactory(val activity: LoginActivity, val index: Int) : () -> Any? {
    /**
     * exchangeToken casts activity.sdkStateLazy.value to QinghuanApiClient, so that lazy must be
     * the one built with index 0.
     */
    override fun invoke(): Any? = when (index) {
        0 -> QinghuanApiClient(activity)
        else -> OneClickLoginController(
            activity,
            onToken = ::exchangeToken,
            onUnavailable = { message -> activity.finishWithNotice(message) },
            onCancelled = { activity.finishWithNotice("") },
            onOtherLogin = { activity.finishWithNotice("") },
            onSupport = { activity.startActivity(Intent(activity, CustomerServiceActivity::class.java)) },
        )
    }

    /**
     * The SDK hands over its result JSON; the carrier token in it is exchanged by the server for
     * a session. A later result of the same attempt is not exchanged twice.
     */
    private fun exchangeToken(result: String) {
        // SDK callbacks can arrive after the screen has begun closing; nothing is sent then.
        if (activity.isFinishing || activity.isDestroyed) return
        // Malformed JSON and a missing token both become null, so both end in the same notice.
        val token = runCatching { TokenRet.fromJson(result).token }.getOrNull()
        if (token.isNullOrBlank()) {
            activity.finishWithNotice("号码认证未返回有效凭证")
            return
        }
        // Cancelling before replacing the handle leaves at most one exchange outstanding.
        activity.requestHandle.cancel()
        val client = activity.sdkStateLazy.value as QinghuanApiClient
        activity.requestHandle = client.oneClickLogin(token) { response: ApiResult<AuthUser> ->
            activity.requestHandle = ApiRequestHandle.NONE
            if (activity.isFinishing || activity.isDestroyed) return@oneClickLogin
            activity.authState.authHelper?.hideLoginLoading()
            when (response) {
                is ApiResult.Success -> {
                    val user = response.value
                    // When the session cannot be persisted, the user is not sent on to any screen.
                    if (!AuthSessionStore(activity).saveSession(user, LoginMethod.ONE_CLICK)) {
                        activity.finishWithNotice("安全保存登录状态失败，请重试")
                        return@oneClickLogin
                    }
                    RemoteProfileStore(activity).saveIfCurrent(user)
                    activity.authState.authHelper?.quitLoginPage()
                    activity.loginPageShowing = false
                    // Completeness is judged on the session read back from the store; if that read
                    // yields no user, profile setup opens.
                    val storedUser = AuthSessionStore(activity.applicationContext).loadSession()?.user
                    val complete = storedUser != null && CryptoUtil.isProfileComplete(storedUser)
                    activity.startActivity(
                        Intent(activity, if (complete) MainActivity::class.java else ProfileSetupActivity::class.java)
                    )
                    // Clears the login screens from the task so Back does not return to them.
                    activity.finishAffinity()
                }

                is ApiResult.Failure -> activity.finishWithNotice(response.error.userMessage)
            }
        }
    }
}
