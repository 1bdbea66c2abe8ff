package chatflow

import com.obdavio.qinghuan.network.ApiFailure
import com.obdavio.qinghuan.network.ApiResult
import com.obdavio.qinghuan.network.MediaSendResult

/**
 * Settles the send step of a media message. A success counts only when the server echoes the
 * request id and the message as the owner's image or voice to the peer with the sent duration;
 * then the pending request, its draft and its queue row are dropped. An unconfirmed success and
 * network or parsing failures keep the request for a retry (FAILED_AMBIGUOUS); other failures end it.
 */
class MediaSendCallback(
    private val pending: PendingMediaDraft,
    private val ownerUserId: String,
    private val sender: MediaMessageSender,
    private val flightKey: String,
    private val callback: (ApiResult<*>) -> Unit,
) : (ApiResult<MediaSendResult>) -> Unit {
    override fun invoke(result: ApiResult<MediaSendResult>) {
        var finalResult: ApiResult<*> = result
        val ambiguous = when (result) {
            is ApiResult.Success -> {
                val message = result.value.message
                val expectedType = if (pending.type == "image") "TIMImageElem" else "TIMSoundElem"
                val confirmed = result.value.requestId == pending.requestId && message.mine &&
                    message.fromUserId == ownerUserId && message.toUserId == pending.targetUserId &&
                    message.messageType == expectedType && message.durationSeconds == pending.duration
                if (!confirmed) finalResult = ApiResult.Failure(ApiFailure.Parsing("服务器未确认本次媒体消息，请按原消息重试"))
                !confirmed
            }
            is ApiResult.Failure -> result.error is ApiFailure.Network || result.error is ApiFailure.Parsing
        }
        if (ambiguous) {
            sender.localStore.enqueueMessage(
                ownerUserId, pending.targetUserId, pending.requestId, pending.type,
                "${pending.type}:${pending.duration}:${pending.mediaUrl}", "chat_media/$ownerUserId/${pending.targetUserId}",
                "FAILED_AMBIGUOUS", (finalResult as ApiResult.Failure).error::class.java.simpleName
            )
        } else {
            sender.clearPending(ownerUserId, pending.targetUserId, pending.type)
            sender.localStore.cancelRequest(ownerUserId, pending.requestId)
        }
        MediaMessageSender.finish(flightKey, finalResult, callback)
    }
}
