/*
 * Writes one fetched page of conversation history into the local cache for an account, then posts
 * the outcome to the main handler. Inside runCatching it reads the previous fetch state and a
 * clear boundary, filters the page, builds the next state, message rows and status updates, writes
 * them, and reloads a snapshot. Any exception becomes a Failure2 with an error text and, if it can
 * still be read, the cached snapshot. When more sync pages follow, a MessagePersistTask is posted
 * instead of the final ResultDispatchTask.
 */
package chat.cache

import cacheops.CacheOperation
import app.chat.ChatHistoryCallback
import com.obdavio.qinghuan.chat.cache.ChatCacheDatabase
import com.obdavio.qinghuan.chat.cache.ChatCacheDatabase_Impl
import com.obdavio.qinghuan.network.ApiRequestSlot
import com.obdavio.qinghuan.network.ChatHistoryPage
import com.obdavio.qinghuan.network.RemoteChatMessage
import sync.SyncAccumulator as RequestContext

/**
 * 将一页会话同步写入本机缓存。
 * 写入完成后通过 Handler 投递结果。
 */
class ChatCacheSyncTask(
    @JvmField val cacheManager: ChatSyncRepository,
    @JvmField val requestSlot: ApiRequestSlot,
    @JvmField val requestId: Long,
    @JvmField val page: ChatHistoryPage,
    @JvmField val account: Account,
    @JvmField val conversationId: String,
    @JvmField val fallbackLowerBound: String?,
    @JvmField val syncEpoch: String?,
    @JvmField val syncCursor: String?,
    @JvmField val requestVersion: RequestContext,
    @JvmField val callback: ChatHistoryCallback
) : Runnable {

    /** 执行本地写入并通过 Handler 投递最终结果。 */
    override fun run() {
        val cachedAccount = account

        // A cancelled repository or a request id that is no longer current returns before any
        // write, and nothing is posted to the callback.
        if (cacheManager.cancelled.get() ||
            !requestSlot.isCurrent(requestId)
        ) {
            return
        }

        val cachedPage = runCatching {
            val cacheStore = ChatCacheDatabase.limitConfig
                .getDatabase(cacheManager.appContext, cachedAccount.ownerHash)
                .getCacheStore()
            // The previous state may be null on the first sync; several fields of the next state
            // fall back to it.
            val previousState = cacheStore.queryRecord(cachedAccount.ownerHash, conversationId)
            val database = cacheStore.database as ChatCacheDatabase_Impl
            // The result is cast to a nullable boundary, and null means every message on the page
            // is kept.
            val clearBoundary = com.bumptech.glide.c_2.u(
                database,
                true,
                false,
                CacheQuery(cachedAccount.ownerHash, conversationId, 2)
            ) as CachedConversationClearBoundary?
            val allMessages = page.messages + page.newMessages
            // 只保留清除边界之后的消息：边界有消息 ID 时按 ID 顺序比较，否则按创建时间比较
            val messages = allMessages.filter { message ->
                if (clearBoundary == null) {
                    return@filter true
                }
                val boundaryMessageId = clearBoundary.clearedThroughMessageId
                if (!boundaryMessageId.isBlank()) {
                    SharedDispatchers.dispatcher.compare(message.id, boundaryMessageId) > 0
                } else {
                    // With a blank boundary ID, time decides: clearedAtSeconds 100 keeps a message
                    // created at 101 and drops one created at 100.
                    message.createdAtSeconds > clearBoundary.clearedAtSeconds
                }
            }
            // This is true only when the boundary dropped at least one message; a boundary that
            // removes nothing leaves the paging values as the page reports them.
            val boundaryApplied = clearBoundary != null && messages.size != allMessages.size
            val messageIds = messages.map(RemoteChatMessage::id)
            // Once history was cut, no older page is offered: boundaryApplied gives nextBeforeId
            // null and hasMoreBefore false.
            val lowerBound = when {
                boundaryApplied -> null
                fallbackLowerBound != null -> previousState?.nextBeforeId
                else -> if (page.hasMore) page.nextBeforeId else null
            }
            // The stored cursor is kept when the page brings none.
            val replayCursor = page.nextSyncCursor ?: previousState?.syncCursor
            // The oldest ID prefers the stored value and the newest prefers the page's last ID;
            // stored m5 and m9 with page IDs [m10, m12] give oldest m5 and newest m12. A blank
            // version or a non-positive server time keeps the stored value, else an empty string
            // or 0.
            val nextState = FetchStateAccess(
                ownerHash = cachedAccount.ownerHash,
                conversationId = conversationId,
                cachedAtMillis = System.currentTimeMillis(),
                oldestMessageId = listOfNotNull(previousState?.oldestCachedId, messageIds.firstOrNull()).firstOrNull(),
                newestMessageId = listOfNotNull(previousState?.newestCachedId, messageIds.lastOrNull()).lastOrNull(),
                hasMoreBefore = if (!boundaryApplied && fallbackLowerBound == null) page.hasMore
                else !boundaryApplied && previousState?.hasMoreBefore == true,
                nextBeforeId = lowerBound,
                syncCursor = replayCursor,
                syncEpoch = page.conversationVersion.takeIf(String::isNotBlank)
                    ?: previousState?.conversationVersion.orEmpty(),
                serverTimeMillis = page.serverTimeSeconds.takeIf { it > 0L } ?: previousState?.serverTimeSeconds ?: 0L
            )
            val cachedMessages = messages.map { message ->
                with(ChatSyncRepository) { message.toCachedMessage(cachedAccount.ownerHash, conversationId) }
            }
            // Server seconds become milliseconds, so 1700 becomes 1700000.
            val stateUpdates = page.messageUpdates.map { update ->
                CachedMessageStateUpdate(
                    serverMessageId = update.id,
                    messageStatus = update.messageStatus,
                    read = update.isRead,
                    updatedAt = 1000L * update.updatedAtSeconds
                )
            }
            // The next state, rows and updates travel together in one CacheOperation, and the
            // snapshot below is loaded only after this call returns.
            com.bumptech.glide.c_2.u(
                database,
                false,
                true,
                CacheOperation(15, cacheStore, nextState, cachedMessages, stateUpdates)
            )
            val snapshot = cacheManager.loadCachedSnapshot(cachedAccount, conversationId)
            // With no sync cursor, the page's last ID wins over syncEpoch: syncEpoch e1 and last
            // ID m12 give m12, while a non-null cursor gives e1.
            val newestPageMessageId = if (syncCursor == null) messageIds.lastOrNull() else null
            PersistedPage(listOfNotNull(syncEpoch, newestPageMessageId).lastOrNull(), snapshot)
        }.getOrElse {
            // The snapshot read here has its own guard, so a second failure just leaves the
            // snapshot null.
            Failure2(
                "本机聊天缓存不可用，请重试",
                runCatching { cacheManager.loadCachedSnapshot(cachedAccount, conversationId) }.getOrNull()
            )
        }

        // Further sync pages go to MessagePersistTask with the persisted page, and no result is
        // posted from this run.
        if (cachedPage is PersistedPage && page.syncHasMore && page.nextSyncCursor != null) {
            cacheManager.mainHandler.post(MessagePersistTask(
                cacheManager,
                requestSlot,
                requestId,
                cachedAccount,
                conversationId,
                page,
                cachedPage,
                requestVersion,
                callback
            ))
            return
        }

        // Any value that is not a PersistedPage can only be the Failure2 built in getOrElse.
        val result = when (cachedPage) {
            is PersistedPage -> Success(
                newestServerMessageId = cachedPage.newestServerMessageId,
                snapshot = cachedPage.snapshot
            )

            else -> cachedPage as Failure2
        }
        // The callback receives the result only through ResultDispatchTask, which also gets the
        // request slot and id.
        cacheManager.mainHandler.post(ResultDispatchTask(requestSlot, requestId, cacheManager, callback, result, 0))
    }
}
