package app.chat

import com.obdavio.qinghuan.network.ApiResult

/** Receives the settled outcome of a chat text send: the message as the chat shows it, or the failure. */
typealias ChatCallback = (ApiResult<ChatMessage>) -> Unit
