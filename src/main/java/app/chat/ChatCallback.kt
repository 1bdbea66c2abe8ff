package app.chat

import com.obdavio.qinghuan.network.ApiResult
import com.obdavio.qinghuan.network.TextSendResult

/** Receives the settled result of one chat text send. */
fun interface ChatCallback {
    operator fun invoke(result: ApiResult<TextSendResult>)
}
