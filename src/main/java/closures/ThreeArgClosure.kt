package closures

import com.obdavio.qinghuan.network.TencentClientCredential
import com.tencent.imsdk.v2.V2TIMCallback
import com.tencent.imsdk.v2.V2TIMManager
import imclient.ImSession

/**
 * A deferred call over three captured values; kind 5 signs the IM SDK in with the credential and
 * reports to the login callback.
 */
class ThreeArgClosure(
    private val first: Any?,
    private val second: Any?,
    private val third: Any?,
    private val kind: Int
) : () -> Unit {
    @Suppress("UNCHECKED_CAST")
    override fun invoke() {
        when (kind) {
            else -> {
                val manager = first as V2TIMManager
                val credential = second as TencentClientCredential
                val loginCallback = third as (Result<Unit>) -> Unit
                manager.login(credential.userId, credential.userSig, object : V2TIMCallback {
                    override fun onSuccess() {
                        ImSession.connecting = false
                        loginCallback(Result.success(Unit))
                    }

                    override fun onError(code: Int, desc: String?) {
                        ImSession.connecting = false
                        loginCallback(Result.failure(IllegalStateException("实时消息服务登录失败($code)")))
                    }
                })
            }
        }
    }
}
