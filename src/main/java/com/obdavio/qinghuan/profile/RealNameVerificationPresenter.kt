package com.obdavio.qinghuan.profile

import com.obdavio.qinghuan.network.ApiResult
import com.obdavio.qinghuan.network.QinghuanApiClient

/**
 * Sends the real-name form and reports one message back on the UI thread: "申请已提交" once the
 * server accepted it, otherwise the reason it did not.
 */
class RealNameVerificationPresenter(
    private val clientProvider: () -> QinghuanApiClient,
    private val uiExecutor: (Runnable) -> Unit,
) {
    fun submit(realName: String, idCardNo: String, onResult: (String) -> Unit) {
        clientProvider().submitRealNameReview(realName, idCardNo) { result: ApiResult<Unit> ->
            val message = when (result) {
                is ApiResult.Success -> "申请已提交"
                is ApiResult.Failure -> result.error.userMessage.ifBlank { "提交失败，请稍后重试" }
            }
            uiExecutor(Runnable { onResult(message) })
        }
    }
}
