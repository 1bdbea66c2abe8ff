package core

import chat.cache.Account
import chat.cache.CachedChatSnapshot
import chat.cache.ChatSyncRepository
import chat.cache.ChatSyncRepository.Companion.toCachedMessage
import chat.cache.insertMessages
import com.obdavio.qinghuan.chat.cache.ChatCacheDatabase
import com.obdavio.qinghuan.network.RemoteChatMessage

/**
 * Writes one server message (a sent or received one) into the account's chat cache, then hands the
 * peer's fresh cached snapshot to the callback on the main thread; null when the write failed.
 * Nothing is delivered once the repository is closed.
 */
class RemoteMessageMergeTask(
    private val repository: ChatSyncRepository,
    private val account: Account,
    private val peerUserId: String,
    private val message: RemoteChatMessage,
    private val callback: (CachedChatSnapshot?) -> Unit,
) : Runnable {
    override fun run() {
        if (repository.cancelled.get()) return
        val ownerHash = account.ownerHash
        val snapshot = runCatching {
            ChatCacheDatabase.limitConfig.getDatabase(repository.appContext, ownerHash).getCacheStore()
                .insertMessages(ownerHash, peerUserId, listOf(message.toCachedMessage(ownerHash, peerUserId)))
            repository.loadCachedSnapshot(account, peerUserId)
        }.getOrNull()
        repository.mainHandler.post {
            if (!repository.cancelled.get()) callback(snapshot)
        }
    }
}
