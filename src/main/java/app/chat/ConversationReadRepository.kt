/*
 * Marks a conversation as read on the server and keeps the request on the device until the
 * server's answer settles it. markConversationRead checks the signed-in user and the inputs,
 * claims a per-conversation in-flight slot and hands off to syncConversationRead. Under CHAT_LOCK,
 * syncConversationRead looks for a stored request, migrating or deleting bad entries; if none is
 * found, it saves a new one with a fresh request id before calling the API. The stored record
 * survives only network and unauthorized failures. finishRequest frees the slot before the
 * callback runs.
 */
package app.chat

import android.content.Context
import app.auth.AuthSessionStore
import app.chat.PendingConversationReadStore.Companion.associatedData
import app.chat.PendingConversationReadStore.Companion.ivKey
import app.chat.PendingConversationReadStore.Companion.payloadKey
import app.chat.PendingConversationReadStore.Companion.schemaKey
import com.obdavio.qinghuan.network.ApiFailure
import com.obdavio.qinghuan.network.ApiResult
import com.obdavio.qinghuan.network.QinghuanApiClient
import account.storage.KeystoreAesCipher
import java.util.Locale
import java.util.UUID

class ConversationReadRepository(context: Context) {
    /**
     * All three helpers are built from the application context, so the repository keeps no
     * reference to the context passed in.
     */
    val authStore = AuthSessionStore(context.applicationContext)
    val apiClient = QinghuanApiClient(context.applicationContext)
    val pendingStore = PendingConversationReadStore(context.applicationContext)

    /**
     * Removes the stored request for one conversation. The legacy entry is dropped only once the
     * encrypted entries are confirmed gone, and an owner or peer that createKey rejects makes this
     * a no-op.
     */
    fun discardPending(ownerUserId: Long, peerUserId: String) {
        synchronized(PendingConversationReadStore.CHAT_LOCK) {
            val key = PendingConversationReadStore.createKey(ownerUserId, peerUserId)
                ?: return
            if (pendingStore.removeEncrypted(key)) pendingStore.removeLegacy(key)
        }
    }

    fun markConversationRead(
        peerUserId: String,
        throughMessageId: String,
        callback: (ApiResult<Unit>) -> Unit
    ) {
        // A missing session and a non-positive user id both count as signed out.
        val ownerUserId = authStore.loadSession()?.user?.id?.takeIf { it > 0L }
        val normalizedPeer = peerUserId.trim()
        val normalizedThrough = throughMessageId.trim()
        if (ownerUserId == null) {
            callback(ApiResult.Failure(ApiFailure.Unauthorized()))
            return
        }
        // Message ids must fit in an unsigned 32-bit value.
        if (!ConversationReadValidator.isValidUserId(normalizedPeer) ||
            !normalizedThrough.matches(ConversationReadValidator.MESSAGE_ID_PATTERN) ||
            normalizedThrough.toLong() > 4294967295L
        ) {
            callback(ApiResult.Failure(ApiFailure.Business(-1, "会话已读参数无效")))
            return
        }

        // For example, owner 12 and peer "34" give "12:34". A second call for that pair while the
        // first is unfinished is refused at once.
        val flightKey = "$ownerUserId:$normalizedPeer"
        // inFlightKeys lives in the companion, so the guard holds across every repository instance
        // in the process.
        val allowed = synchronized(PENDING_LOCK) { inFlightKeys.add(flightKey) }
        if (!allowed) {
            callback(ApiResult.Failure(ApiFailure.Business(-1, "会话已读状态正在同步")))
            return
        }
        syncConversationRead(ownerUserId, normalizedPeer, normalizedThrough, flightKey, callback)
    }

    fun syncConversationRead(
        ownerUserId: Long,
        peerUserId: String,
        throughMessageId: String,
        flightKey: String,
        callback: (ApiResult<Unit>) -> Unit
    ) {
        // A request that is still stored is resent with its original request id.
        val stored = synchronized(PendingConversationReadStore.CHAT_LOCK) {
            val key = PendingConversationReadStore.createKey(ownerUserId, peerUserId)
            if (key == null) {
                null
            } else {
                // Reading can throw if an entry holds an unexpected type, and any such failure
                // deletes the encrypted entries.
                val fields = runCatching {
                    Triple(
                        pendingStore.encryptedPrefs.getInt(key.schemaKey(), 0),
                        pendingStore.encryptedPrefs.getString(key.payloadKey(), null),
                        pendingStore.encryptedPrefs.getString(key.ivKey(), null)
                    )
                }.getOrNull()
                if (fields == null) {
                    pendingStore.removeEncrypted(key)
                    null
                } else {
                    val (schema, payload, iv) = fields
                    when {
                        // With no encrypted entry at all, the code falls back to the legacy file,
                        // and loadPending migrates a valid entry from it.
                        schema == 0 && payload == null && iv == null ->
                            pendingStore.loadPending(key)
                        // An encrypted entry that fails to decrypt, decode or validate, or whose
                        // decoded peer differs from the key's peer, is deleted and treated as
                        // absent.
                        schema == 1 && !payload.isNullOrBlank() &&
                            !iv.isNullOrBlank() -> runCatching {
                            PendingConversationReadStore.decodePending(
                                KeystoreAesCipher.decrypt(
                                    purpose = "conversation_read",
                                    ownerHash = key.ownerHash,
                                    aad = key.associatedData(),
                                    payload = payload,
                                    initializationVector = iv,
                                    maximumRawSize = 2304
                                )
                            )
                        }.getOrNull()?.takeIf { it.peerUserId == key.peerUserId } ?: run {
                            pendingStore.removeEncrypted(key)
                            null
                        }
                        else -> {
                            // Any partial or unknown combination, such as schema 1 with a blank
                            // iv, is deleted.
                            pendingStore.removeEncrypted(key)
                            null
                        }
                    }
                }
            }
        }
        // When a stored request exists, its own throughMessageId is sent, not the one passed to
        // this call.
        val pending = stored ?: PendingConversationRead(
            requestId = UUID.randomUUID().toString().lowercase(Locale.ROOT),
            peerUserId = peerUserId,
            throughMessageId = throughMessageId
        )
        // A new request must be saved before it is sent, so a resend after a network failure
        // reuses the same request id.
        if (stored == null && !pendingStore.savePending(ownerUserId, pending)) {
            finishRequest(
                flightKey,
                ApiResult.Failure(ApiFailure.Configuration("无法安全保存会话已读请求")),
                callback
            )
            return
        }
        apiClient.readConversation(
            pending.requestId,
            pending.peerUserId,
            pending.throughMessageId
        ) { result ->
            if (
                result !is ApiResult.Failure ||
                (result.error !is ApiFailure.Network &&
                    result.error !is ApiFailure.Unauthorized)
            ) {
                // Success and every failure other than network or unauthorized discard the stored
                // request. Those two failures keep it for a later resend.
                discardPending(ownerUserId, peerUserId)
            }
            // Any non-failure result is reported to the caller as Success(Unit).
            finishRequest(flightKey, if (result is ApiResult.Failure) result else ApiResult.Success(Unit), callback)
        }
    }

    companion object {
        val PENDING_LOCK = Any()
        val inFlightKeys = LinkedHashSet<String>()

        fun finishRequest(
            flightKey: String,
            result: ApiResult<Unit>,
            callback: (ApiResult<Unit>) -> Unit
        ) {
            // The slot is freed before the callback runs, so the callback can start a new request
            // for the same conversation.
            synchronized(PENDING_LOCK) { inFlightKeys.remove(flightKey) }
            callback(result)
        }
    }
}
