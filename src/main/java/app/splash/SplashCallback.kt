/*
 * Receives async results for the splash screen: kind 0 forwards a Boolean to the UI thread through
 * UiCallback, and any other kind handles the app-version check response. A version result is
 * ignored once that check is disabled or the activity is navigating or finishing; otherwise its
 * timeout is cancelled, and the screen either opens the forced-update gate, abandoning session
 * validation, or moves on to the next screen.
 */
package app.splash

import app.callback.UiCallback
import app.gate.GateIntents
import app.update.UpdateManager
import install.isUpdateHandled
import app.util.ActivityUtils
import com.obdavio.qinghuan.SplashActivity
import com.obdavio.qinghuan.network.ApiRequestHandle
import com.obdavio.qinghuan.network.ApiResult
import com.obdavio.qinghuan.network.AppVersionInfo
import com.obdavio.qinghuan.network.AppVersionRules

class SplashCallback(val activity: SplashActivity, val kind: Int) :
    Function1<Any?, Unit> {

    override fun invoke(value: Any?) {
        when (kind) {
            0 -> activity.runOnUiThread(
                UiCallback(activity, value as Boolean, 2)
            )

            else -> {
                // Unchecked cast: any kind other than 0 must be given an
                // ApiResult<AppVersionInfo>.
                val result = value as ApiResult<AppVersionInfo>
                val handler = activity.mainHandler
                if (activity.versionCheck.isEnabled && !activity.navigating && !activity.isFinishing) {
                    // The response has arrived, so the pending versionTimeout callback is removed
                    // and the request handle reset, keeping both paths from acting.
                    handler.removeCallbacks(activity.versionTimeout)
                    activity.versionRequest = ApiRequestHandle.NONE
                    when (result) {
                        is ApiResult.Success -> {
                            val info = result.value
                            // A forced update applies only if the rules accept the info for the
                            // current endpoint's host and UpdateManager has not already handled
                            // it.
                            if (AppVersionRules.isValidForceUpdate(
                                    info,
                                    9,
                                    ActivityUtils.currentEndpoint(activity).host
                                ) && !UpdateManager(activity).isUpdateHandled(info)
                            ) {
                                // Session validation is dropped before leaving: its timeout and
                                // in-flight user request are cancelled so neither can navigate
                                // later.
                                handler.removeCallbacks(activity.sessionTimeout)
                                activity.userRequest.cancel()
                                activity.userRequest = ApiRequestHandle.NONE
                                if (!activity.navigating && !activity.isFinishing) {
                                    // navigating is set before startActivity so later callbacks
                                    // and timeouts see it and do not navigate a second time.
                                    activity.navigating = true
                                    activity.startActivity(GateIntents.forceUpdate(activity, info))
                                    activity.overridePendingTransition(
                                        android.R.anim.fade_in,
                                        android.R.anim.fade_out
                                    )
                                    activity.finish()
                                }
                            } else {
                                // No forced update is needed; launch continues, just as it does
                                // when the request fails.
                                activity.navigateToNextScreen()
                            }
                        }

                        is ApiResult.Failure -> activity.navigateToNextScreen()
                    }
                }
            }
        }
    }
}
