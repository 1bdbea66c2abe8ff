/*
 * Receives the result of uploading one pending media file and, on success, starts the message send
 * that refers to the uploaded file. A failed upload is either kept queued as FAILED_AMBIGUOUS
 * (network or parsing errors) or has its pending media and queued request cleared; either way, the
 * failure goes to the callback. A successful upload must echo the media type and expected duration
 * and return a URL that passes the pattern and segment checks. The target is then rebuilt with
 * that URL, validated, queued as SENDING and sent, with a ResultHandler confirming the send.
 */
package app.chat

import com.obdavio.qinghuan.network.ApiFailure
import com.obdavio.qinghuan.network.ApiResult
import com.obdavio.qinghuan.network.UploadResult

class UploadCompletion(
    private val mediaType: String,
    private val durationSeconds: Int,
    private val repository: ChatRepository,
    private val replyTag: String,
    private val callback: ChatMediaCallback,
    private val pending: ChatTarget,
    private val conversationId: String,
    private val peerUserId: String
) : (ApiResult<UploadResult>) -> Unit {
    override fun invoke(uploadResult: ApiResult<UploadResult>) {
        when (uploadResult) {
            is ApiResult.Failure -> {
                // For network and parsing failures, the queued entry's payload is built from
                // pending.uploadedUrl, since no new URL came back.
                if (uploadResult.error is ApiFailure.Network || uploadResult.error is ApiFailure.Parsing) {
                    repository.sendQueue.enqueueMessage(
                        conversationId,
                        peerUserId,
                        pending.requestId,
                        mediaType,
                        "$mediaType:$durationSeconds:${pending.uploadedUrl}",
                        "chat_media/$conversationId/$peerUserId",
                        "FAILED_AMBIGUOUS",
                        uploadResult.error::class.java.simpleName
                    )
                } else {
                    // Other failures are final: the pending media and queued request are cleared
                    // before the failure is delivered.
                    repository.completeMediaSend(conversationId, peerUserId, mediaType)
                    repository.sendQueue.cancelRequest(conversationId, pending.requestId)
                }
                ChatRepository.deliverResult(replyTag, uploadResult, callback)
            }
            is ApiResult.Success -> {
                val value = uploadResult.value
                // Only voice carries a duration. For example, a 7-second voice expects 7, while
                // any image expects 0 whatever durationSeconds holds.
                val expectedDuration = if (mediaType == "voice") durationSeconds else 0
                val validUpload = value.mediaType == mediaType &&
                    value.durationSeconds == expectedDuration &&
                    value.url.matches(ChatRepository.urlPattern) &&
                    ".." !in value.url &&
                    "//" !in value.url
                // An unconfirmed upload is reported as a Parsing failure without touching the
                // queue, so the pending media and queued request stay as they were.
                if (!validUpload) {
                    ChatRepository.deliverResult(
                        replyTag,
                        ApiResult.Failure(ApiFailure.Parsing("服务器未确认媒体上传，请按原消息重试")),
                        callback
                    )
                    return
                }
                // Copies the pending target but takes the URL from the server's reply.
                val target = ChatTarget(
                    pending.requestId,
                    pending.targetUserId,
                    pending.type,
                    pending.durationSeconds,
                    value.url
                )
                // validateMediaTarget must accept the rebuilt target before anything is queued or
                // sent. A rejection reports a Configuration failure and stops here.
                if (!repository.validateMediaTarget(conversationId, target)) {
                    ChatRepository.deliverResult(
                        replyTag,
                        ApiResult.Failure(ApiFailure.Configuration("无法安全保存上传结果，请稍后重试")),
                        callback
                    )
                    return
                }
                // The request is queued as SENDING, with the new URL in its payload, before the
                // network call starts. ResultHandler later cancels the entry or re-enqueues it as
                // FAILED_AMBIGUOUS.
                repository.sendQueue.enqueueMessage(
                    conversationId, peerUserId, pending.requestId, pending.type,
                    "${pending.type}:${pending.durationSeconds}:${target.uploadedUrl}",
                    "chat_media/$conversationId/$peerUserId",
                    "SENDING",
                    null
                )
                // The send reuses the queue entry's request id, which ResultHandler compares with
                // the server receipt. conversationId is passed as its confirmed peer.
                repository.apiClient.sendMedia(
                    pending.targetUserId,
                    pending.requestId,
                    pending.type,
                    value.url,
                    pending.durationSeconds,
                    callback = ResultHandler(target, conversationId, repository, replyTag, callback)
                )
            }
        }
    }
}
