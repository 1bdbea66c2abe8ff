package chatflow

import com.obdavio.qinghuan.network.ApiFailure
import com.obdavio.qinghuan.network.ApiResult
import com.obdavio.qinghuan.network.UploadResult

/**
 * Handles the upload step of a media send. A valid upload is stored with the pending request (so
 * a retry skips the upload) and sent with sendMedia. Network and parsing failures keep the request
 * for a retry (queued as FAILED_AMBIGUOUS); other failures end it.
 */
class MediaUploadCallback(
    private val mediaType: String,
    private val durationSeconds: Int,
    private val sender: MediaMessageSender,
    private val flightKey: String,
    private val callback: (ApiResult<*>) -> Unit,
    private val pending: PendingMediaDraft,
    private val ownerUserId: String,
    private val targetUserId: String,
) : (ApiResult<UploadResult>) -> Unit {
    override fun invoke(result: ApiResult<UploadResult>) {
        when (result) {
            is ApiResult.Failure -> {
                if (result.error is ApiFailure.Network || result.error is ApiFailure.Parsing) {
                    sender.localStore.enqueueMessage(
                        ownerUserId, targetUserId, pending.requestId, mediaType,
                        "$mediaType:$durationSeconds:${pending.mediaUrl}", "chat_media/$ownerUserId/$targetUserId",
                        "FAILED_AMBIGUOUS", result.error::class.java.simpleName
                    )
                } else {
                    sender.clearPending(ownerUserId, targetUserId, mediaType)
                    sender.localStore.cancelRequest(ownerUserId, pending.requestId)
                }
                MediaMessageSender.finish(flightKey, result, callback)
            }
            is ApiResult.Success -> {
                val value = result.value
                // The server echoes the duration only for voice; images report 0.
                val expectedDuration = if (mediaType == "voice") durationSeconds else 0
                val valid = value.mediaType == mediaType && value.durationSeconds == expectedDuration &&
                    MediaMessageSender.UPLOAD_PATH_PATTERN.matches(value.url) && ".." !in value.url
                if (!valid) {
                    MediaMessageSender.finish(
                        flightKey, ApiResult.Failure(ApiFailure.Parsing("服务器未确认媒体上传，请按原消息重试")), callback
                    )
                    return
                }
                val uploaded = pending.copy(mediaUrl = value.url)
                if (!sender.savePending(ownerUserId, uploaded)) {
                    MediaMessageSender.finish(
                        flightKey, ApiResult.Failure(ApiFailure.Configuration("无法安全保存上传结果，请稍后重试")), callback
                    )
                    return
                }
                sender.localStore.enqueueMessage(
                    ownerUserId, targetUserId, uploaded.requestId, uploaded.type,
                    "${uploaded.type}:${uploaded.duration}:${uploaded.mediaUrl}", "chat_media/$ownerUserId/$targetUserId",
                    "SENDING", null
                )
                sender.api.sendMedia(
                    uploaded.targetUserId, uploaded.requestId, uploaded.type, uploaded.mediaUrl, uploaded.duration,
                    callback = MediaSendCallback(uploaded, ownerUserId, sender, flightKey, callback)
                )
            }
        }
    }
}
