package app.auth

import com.obdavio.qinghuan.auth.LoginActivity
import com.obdavio.qinghuan.network.ApiRequestHandle
import com.obdavio.qinghuan.network.ApiResult
import com.obdavio.qinghuan.network.OneClickRuntimeConfig
import com.obdavio.qinghuan.network.QinghuanApiClient

/**
 * Posted by LoginActivity once its content is set: opens the one-click sign-in page with a valid
 * runtime config, fetching one first when none is cached.
 */
class ShowLoginPageTask(val activity: LoginActivity, val step: Int) : Runnable {
    override fun run() {
        if (activity.isFinishing || activity.isDestroyed || activity.loginPageShowing) return
        activity.initialized = true
        val cached = LegalLinks.getValidConfig()
        if (cached != null) {
            show(cached.sdkInfo)
            return
        }
        val client = activity.sdkStateLazy.value as QinghuanApiClient
        activity.requestHandle = client.oneClickRuntimeConfig { result: ApiResult<OneClickRuntimeConfig> ->
            activity.requestHandle = ApiRequestHandle.NONE
            if (activity.isFinishing || activity.isDestroyed) return@oneClickRuntimeConfig
            when (result) {
                is ApiResult.Success -> {
                    // A config that is already expiring is not kept; it is still used this once.
                    runCatching { LegalLinks.setConfig(result.value) }
                    show(result.value.sdkInfo)
                }

                is ApiResult.Failure -> activity.finishWithNotice(result.error.userMessage)
            }
        }
    }

    private fun show(sdkInfo: String) {
        activity.loginPageShowing = true
        activity.authState.startOneClickLogin(sdkInfo)
    }
}
