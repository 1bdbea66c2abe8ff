/*
 * Finishes either a media send or a conversation setting update, depending on which constructor
 * built the handler. On both paths, a Success counts only when the server's echo matches what was
 * sent; otherwise it is turned into a Parsing failure before the callback receives it. For media,
 * a confirmed send or a definite failure clears the pending media and cancels the queued request.
 * A mismatch or a network or parsing failure instead re-enqueues the request as FAILED_AMBIGUOUS
 * under the same request id. For settings, only a match marks the store settled and flushes the
 * shared cache.
 */
package app.chat

import app.settings.appSettings
import com.obdavio.qinghuan.network.ApiFailure
import com.obdavio.qinghuan.network.ApiResult
import com.obdavio.qinghuan.network.MediaSendResult
import com.obdavio.qinghuan.network.RemoteConversationSetting
import com.obdavio.qinghuan.network.TrustedQinghuanUrlPolicy

// Kind 0 confirms a sent media message, kind 1 a conversation setting update.
@Suppress("UNCHECKED_CAST")
class ResultHandler : (ApiResult<*>) -> Unit {
    /**
     * Selects the branch in invoke. The constructors only ever set 0 or 1, and payload, owner and
     * callback are cast according to it.
     */
    private val kind: Int
    private val payload: Any
    private val owner: Any
    private val targetUserId: String
    private val prefix: String
    /**
     * Stored in erased form so both constructors can share one field; invoke casts it back to the
     * type its kind implies.
     */
    private val callback: Function1<Any?, Unit>

    constructor(
        target: ChatTarget,
        confirmedPeerUserId: String,
        repository: ChatRepository,
        prefix: String,
        callback: ChatMediaCallback
    ) {
        kind = 0
        payload = target
        owner = repository
        targetUserId = confirmedPeerUserId
        this.prefix = prefix
        // The confirmed peer id fills targetUserId, but invoke uses it as the expected sender and
        // as the conversation key for queue calls. The recipient comes from target.targetUserId.
        this.callback = callback as Function1<Any?, Unit>
    }

    constructor(
        prepared: PendingConversationSetting,
        store: ConversationSettingStore,
        targetUserId: String,
        prefix: String,
        callback: (ApiResult<RemoteConversationSetting>) -> Unit
    ) {
        kind = 1
        payload = prepared
        owner = store
        this.targetUserId = targetUserId
        this.prefix = prefix
        this.callback = callback as Function1<Any?, Unit>
    }

    override fun invoke(result: ApiResult<*>) {
        if (kind == 0) {
            val target = payload as ChatTarget
            val repository = owner as ChatRepository
            val confirmedPeer = targetUserId
            // Starts as the raw result; only a Success that fails the checks replaces it.
            var finalResult: ApiResult<*> = result
            when (result) {
                is ApiResult.Success -> {
                    val receipt = result.value as MediaSendResult
                    val message = receipt.message
                    // An image maps to TIMImageElem; any other media type is expected as
                    // TIMSoundElem.
                    val expectedType = if (target.type == "image") "TIMImageElem" else "TIMSoundElem"
                    // Every field must echo the request: the same request id, a sender equal to
                    // the confirmed peer, a recipient equal to the target, marked mine, the
                    // expected element type and the same duration. The media URL must also equal
                    // the uploaded path resolved by absoluteUploadUrl against the configured
                    // upload base.
                    val confirmed = receipt.requestId == target.requestId &&
                        message.fromUserId == confirmedPeer &&
                        message.toUserId == target.targetUserId &&
                        message.mine &&
                        message.messageType == expectedType &&
                        message.mediaUrl == TrustedQinghuanUrlPolicy.absoluteUploadUrl(
                            target.uploadedUrl,
                            appSettings(repository.appContext).uploadBaseUrl
                        ) &&
                        message.durationSeconds == target.durationSeconds
                    // On a confirmed send, the handler clears the pending media, drops the queued
                    // request and delivers the original Success.
                    if (confirmed) {
                        repository.completeMediaSend(confirmedPeer, target.targetUserId, target.type)
                        repository.sendQueue.cancelRequest(confirmedPeer, target.requestId)
                        ChatRepository.deliverResult(prefix, result, callback as ChatMediaCallback)
                        return
                    }
                    // An unconfirmed Success stays queued under the same request id as
                    // FAILED_AMBIGUOUS, with reason "Parsing". Its payload is type:duration:url;
                    // for example, a 5-second voice gives "voice:5:" followed by the uploaded URL.
                    repository.sendQueue.enqueueMessage(
                        confirmedPeer,
                        target.targetUserId,
                        target.requestId,
                        target.type,
                        "${target.type}:${target.durationSeconds}:${target.uploadedUrl}",
                        "chat_media/$confirmedPeer/${target.targetUserId}",
                        "FAILED_AMBIGUOUS",
                        "Parsing"
                    )
                    finalResult = ApiResult.Failure(ApiFailure.Parsing("服务器未确认本次媒体消息，请按原消息重试"))
                }
                is ApiResult.Failure -> {
                    // Network and parsing failures are queued as FAILED_AMBIGUOUS with the
                    // failure's class name as the reason. Any other failure is treated as final:
                    // the pending media is cleared and the request cancelled.
                    if (result.error is ApiFailure.Network || result.error is ApiFailure.Parsing) {
                        repository.sendQueue.enqueueMessage(
                            confirmedPeer,
                            target.targetUserId,
                            target.requestId,
                            target.type,
                            "${target.type}:${target.durationSeconds}:${target.uploadedUrl}",
                            "chat_media/$confirmedPeer/${target.targetUserId}",
                            "FAILED_AMBIGUOUS",
                            result.error::class.java.simpleName
                        )
                    } else {
                        repository.completeMediaSend(confirmedPeer, target.targetUserId, target.type)
                        repository.sendQueue.cancelRequest(confirmedPeer, target.requestId)
                    }
                }
            }
            // Reached for failures and unconfirmed Successes, carrying either the original failure
            // or the Parsing failure built above.
            ChatRepository.deliverResult(prefix, finalResult, callback as ChatMediaCallback)
            return
        }
        // Any kind other than 0 takes the setting path.
        val prepared = payload as PendingConversationSetting
        val store = owner as ConversationSettingStore
        // Only a Success whose value matches the prepared setting under
        // ConversationSettingPolicy.matches settles the store.
        if (result is ApiResult.Success &&
            ConversationSettingPolicy.matches(prepared.setting, result.value as RemoteConversationSetting)
        ) {
            store.markSettled(targetUserId)
            // The store is marked settled and the shared cache flushed before the callback is
            // delivered.
            ConversationSettingsCache.shared.flush()
            ConversationSettingStore.deliver(targetUserId, result, callback as (ApiResult<RemoteConversationSetting>) -> Unit)
            return
        }
        val finalResult = if (result is ApiResult.Success) {
            // A mismatching Success becomes a Parsing failure whose message starts with prefix.
            // Failures pass through unchanged, and in neither case is the store marked settled.
            ApiResult.Failure(ApiFailure.Parsing("$prefix；服务器尚未确认本次会话设置，请按原选择重试"))
        } else {
            result
        }
        ConversationSettingStore.deliver(targetUserId, finalResult, callback as (ApiResult<RemoteConversationSetting>) -> Unit)
    }
}
