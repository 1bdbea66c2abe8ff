package imclient

import com.tencent.imsdk.v2.V2TIMCallback

/** After signing the previous IM user out, runs the pending login; a failed logout fails it. */
class LogoutCallback(
    private val login: () -> Any?,
    private val loginCallback: (Result<Unit>) -> Any?
) : V2TIMCallback {
    override fun onSuccess() {
        login()
    }

    override fun onError(code: Int, desc: String?) {
        ImSession.connecting = false
        loginCallback(Result.failure(IllegalStateException("实时消息服务退出失败($code)")))
    }
}
