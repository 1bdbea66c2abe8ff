package core

import app.chat.PendingText
import chatflow.TextMessageSender
import com.obdavio.qinghuan.network.ApiFailure
import com.obdavio.qinghuan.network.ApiResult
import com.obdavio.qinghuan.network.TextSendResult

/**
 * Settles a text send. A success counts only when the server echoes the request id and the
 * message as the owner's to the peer; then the pending text and its queue row are dropped.
 * Network and parsing failures may have reached the server, so the text stays pending (queued as
 * FAILED_AMBIGUOUS) for a retry with the same id; other failures drop it.
 */
class TextSendCallback(
    private val pending: PendingText,
    private val ownerUserId: String,
    private val targetUserId: String,
    private val sender: TextMessageSender,
    private val flightKey: String,
    private val callback: (ApiResult<*>) -> Unit,
) : (ApiResult<TextSendResult>) -> Unit {
    override fun invoke(result: ApiResult<TextSendResult>) {
        var finalResult: ApiResult<*> = result
        val ambiguous = when (result) {
            is ApiResult.Success -> {
                val message = result.value.message
                val confirmed = result.value.requestId == pending.requestId && message.mine &&
                    message.fromUserId == ownerUserId && message.toUserId == targetUserId
                if (!confirmed) finalResult = ApiResult.Failure(ApiFailure.Parsing("服务器未确认本次消息，请按原消息重试"))
                !confirmed
            }
            is ApiResult.Failure -> result.error is ApiFailure.Network || result.error is ApiFailure.Parsing
        }
        if (ambiguous) {
            sender.localStore.enqueueMessage(
                ownerUserId, targetUserId, pending.requestId, "text", pending.message, null, "FAILED_AMBIGUOUS",
                (finalResult as ApiResult.Failure).error::class.java.simpleName
            )
        } else {
            sender.clearPending(ownerUserId, targetUserId)
            sender.localStore.cancelRequest(ownerUserId, pending.requestId)
        }
        TextMessageSender.finish(flightKey, finalResult, callback)
    }
}
