package app.chat

import com.obdavio.qinghuan.network.ApiResult
import com.obdavio.qinghuan.network.TextSendResult

/** Receives the settled outcome of a chat text send: the server's confirmed send, or the failure. */
typealias ChatCallback = (ApiResult<TextSendResult>) -> Unit
