// Stand-in for the Tencent IM SDK's V2TIMManager (the Tencent messaging server can't be had
// here). A plain stand-in that lets the app run: initSDK records the app id, login succeeds
// locally for any non-blank user id and signature, logout clears the user.
package com.tencent.imsdk.v2

import android.content.Context
import android.os.Handler
import android.os.Looper

class V2TIMManager private constructor() {
    private val handler = Handler(Looper.getMainLooper())
    private var sdkAppId = 0

    var loginStatus: Int = V2TIM_STATUS_LOGOUT
        private set
    var loginUser: String? = null
        private set

    @Synchronized
    fun initSDK(context: Context?, sdkAppId: Int, config: V2TIMSDKConfig?): Boolean {
        if (context == null || sdkAppId <= 0) return false
        this.sdkAppId = sdkAppId
        return true
    }

    @Synchronized
    fun unInitSDK() {
        sdkAppId = 0
        loginStatus = V2TIM_STATUS_LOGOUT
        loginUser = null
    }

    fun login(userId: String?, userSig: String?, callback: V2TIMCallback?) {
        val ok = synchronized(this) {
            if (sdkAppId > 0 && !userId.isNullOrBlank() && !userSig.isNullOrBlank()) {
                loginStatus = V2TIM_STATUS_LOGINED
                loginUser = userId
                true
            } else {
                false
            }
        }
        handler.post {
            if (ok) callback?.onSuccess() else callback?.onError(ERR_INVALID_PARAMETERS, "sdk not initialised or bad credentials")
        }
    }

    fun logout(callback: V2TIMCallback?) {
        synchronized(this) {
            loginStatus = V2TIM_STATUS_LOGOUT
            loginUser = null
        }
        handler.post { callback?.onSuccess() }
    }

    companion object {
        const val V2TIM_STATUS_LOGINED = 1
        const val V2TIM_STATUS_LOGINING = 2
        const val V2TIM_STATUS_LOGOUT = 3
        const val ERR_INVALID_PARAMETERS = 6017

        private val instance = V2TIMManager()
        private val messageManager = V2TIMMessageManager()

        @JvmStatic
        fun getInstance(): V2TIMManager = instance

        @JvmStatic
        fun getMessageManager(): V2TIMMessageManager = messageManager
    }
}
