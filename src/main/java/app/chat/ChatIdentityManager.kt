/*
 * Links the current session to stored pending chat text and to the send queue. Lookups and
 * removals in ChatTextStore run while holding ChatTextStore.storeState, and resolveAmbiguousTarget
 * builds on them to move a pending text into the queue. The companion keeps a shared set of owner
 * ids guarded by lock.
 */
package app.chat

import android.content.Context
import app.auth.AuthSessionStore
import chat.cache.ChatSendQueue
import com.obdavio.qinghuan.network.ApiResult
import com.obdavio.qinghuan.network.QinghuanApiClient
import com.obdavio.qinghuan.network.TextSendResult

class ChatIdentityManager(context: Context) {

    val apiClient = QinghuanApiClient(context)
    val sessionManager = AuthSessionStore(context.applicationContext)
    val eventLogger = ChatSendQueue(context.applicationContext)
    val identityCache = ChatTextStore(context.applicationContext)

    fun currentUserId(): String? {
        // Only a positive user id counts: no session, no user, or an id of 0 or less all give
        // null, and an id of 42 becomes "42".
        return sessionManager.loadSession()?.user?.id?.takeIf { it > 0L }?.toString()
    }

    fun removeIdentity(ownerUserId: String, targetUserId: String) {
        synchronized(ChatTextStore.storeState) {
            val key = ChatTextStore.keyFor(ownerUserId, targetUserId)
            if (key != null && identityCache.contains(key)) {
                identityCache.remove(key)
            }
        }
    }

    fun findIdentity(ownerUserId: String, targetUserId: String): PendingText? {
        synchronized(ChatTextStore.storeState) {
            // A null key yields null, and an entry is returned only when hasPendingText is true
            // for its key.
            val key = ChatTextStore.keyFor(ownerUserId, targetUserId) ?: return null
            return if (identityCache.hasPendingText(key)) identityCache.findByKey(key) else null
        }
    }

    /**
     * 将旧版待发送文本以 FAILED_AMBIGUOUS 状态写入发送队列，并返回该文本。
     */
    fun resolveAmbiguousTarget(targetUserId: String): String? {
        val ownerUserId = currentUserId() ?: return null
        val normalizedTargetId = targetUserId.trim()
        val identity = findIdentity(ownerUserId, normalizedTargetId) ?: return null
        eventLogger.enqueueMessage(
            ownerUserId = ownerUserId,
            peerUserId = normalizedTargetId,
            requestId = identity.requestId,
            messageType = "text",
            payloadIdentity = identity.message,
            textPreview = null,
            state = "FAILED_AMBIGUOUS",
            versionTag = "LegacyPendingMigration",
        )
        return identity.message
    }

    companion object {
        @JvmField
        val lock = Any()

        @JvmField
        val pendingTargets = LinkedHashSet<String>()

        @JvmStatic
        fun finishPending(ownerUserId: String, result: ApiResult<TextSendResult>, callback: ChatCallback) {
            // The callback is invoked after the lock is released, so it never runs while holding
            // lock.
            synchronized(lock) {
                pendingTargets.remove(ownerUserId)
            }
            callback.invoke(result)
        }
    }
}
