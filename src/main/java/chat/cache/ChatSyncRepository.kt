/*
 * Resolves the signed-in account, requests one peer's chat history from the API, and reads that
 * peer's cached messages back from the account's own database. Each request first checks the
 * shared cancelled flag and whether its id is still current in the ApiRequestSlot. Incremental
 * requests also pass a per-round cursor guard, and a guard failure goes to a task on the executor
 * instead of the network. The companion turns remote messages into cache rows, writing gift JSON
 * in the format the snapshot reader parses.
 */
package chat.cache

import android.content.Context
import android.os.Handler
import android.os.Looper
import app.auth.AuthSessionStore
import app.chat.ChatHistoryCallback
import app.chat.ChatMessage
import app.chat.MessageType
import app.feed.MultiComparator
import sorting.SortKeyComparator
import sync.SyncAccumulator as SyncRound
import com.bumptech.glide.c_2
import com.obdavio.qinghuan.chat.cache.ChatCacheDatabase
import com.obdavio.qinghuan.network.ApiRequestSlot
import com.obdavio.qinghuan.network.QinghuanApiClient
import com.obdavio.qinghuan.network.RemoteChatMessage
import com.obdavio.qinghuan.network.RemoteGiftMessage
import org.json.JSONObject
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

class ChatSyncRepository(context: Context) {
    @JvmField
    val appContext: Context = context.applicationContext

    @JvmField
    val sessionStore = AuthSessionStore(appContext)

    @JvmField
    val apiClient = QinghuanApiClient(appContext)

    @JvmField
    val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Single thread, so tasks queued here run one at a time in submission order.
     */
    @JvmField
    val executor: ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * While true, requestHistoryPage returns at once without starting any request or task.
     */
    @JvmField
    val cancelled = AtomicBoolean(false)

    fun currentAccount(): Account? {
        // There is no account when there is no session or user, or when the user id is zero or
        // negative.
        val userId = sessionStore.loadSession()?.user?.id?.takeIf { it > 0L } ?: return null
        return Account(c_2.s(userId))
    }

    fun requestHistoryPage(
        account: Account,
        peerUserId: String,
        beforeId: String?,
        syncCursor: String?,
        conversationVersion: String?,
        round: SyncRound,
        slot: ApiRequestSlot,
        requestId: Long,
        callback: ChatHistoryCallback,
    ) {
        // A request whose id is no longer current in the slot is dropped before any work, so a
        // superseded call starts no fetch or task.
        if (cancelled.get() || !slot.isCurrent(requestId)) return
        // A null beforeId marks an incremental request; paging back with a beforeId, or sending a
        // blank cursor, skips the guard below.
        if (beforeId == null) {
            // Incremental sync: stop when a cursor repeats or too many pages are fetched in one round
            var error: String? = null
            val cursor = syncCursor?.trim() ?: ""
            if (cursor.isNotEmpty()) {
                // The cursor is trimmed first, so padded and unpadded forms count as the same
                // visit; a repeat is caught before pageCount is touched.
                if (!round.visitedCursors.add(cursor)) {
                    error =
                        "\u804a\u5929\u589e\u91cf\u6e38\u6807\u5f02\u5e38\uff0c\u5df2\u505c\u6b62\u672c\u8f6e\u540c\u6b65\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5"
                } else if (++round.pageCount > 20) {
                    error =
                        "\u804a\u5929\u589e\u91cf\u6570\u636e\u8d85\u51fa\u5355\u8f6e\u5b89\u5168\u4e0a\u9650\uff0c\u5df2\u505c\u6b62\u672c\u8f6e\u540c\u6b65\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5"
                }
            }
            if (error != null) {
                // On a guard failure no API call is made; the error message is passed to a
                // SnapshotLoadTask that runs on the executor.
                executor.execute(SnapshotLoadTask(this, slot, requestId, account, peerUserId, callback, error))
                return
            }
        }
        val pageHandler = SyncPageHandler(
            this, slot, requestId, beforeId, round, account, peerUserId, callback, syncCursor, conversationVersion,
        )
        // The call handle is registered in the slot under requestId, and pageHandler receives the
        // response together with the round and cursor state.
        slot.attach(
            requestId,
            apiClient.chatHistory(peerUserId, beforeId = beforeId, syncCursor = syncCursor, callback = pageHandler),
        )
    }

    fun loadCachedSnapshot(account: Account, peerUserId: String): CachedChatSnapshot {
        val dao = ChatCacheDatabase.limitConfig.getDatabase(appContext, account.ownerHash).getCacheStore()
        val ownerHash = account.ownerHash
        val conversation = dao.queryRecord(ownerHash, peerUserId)
        @Suppress("UNCHECKED_CAST")
        val cachedMessages =
            c_2.u(dao.database as com.obdavio.qinghuan.chat.cache.ChatCacheDatabase_Impl, true, false, CacheQuery(ownerHash, peerUserId, 9)) as List<CachedMessage>
        val messages = ArrayList<ChatMessage>(cachedMessages.size)
        for (message in cachedMessages) {
            val type = runCatching { MessageType.valueOf(message.messageType) }.getOrDefault(MessageType.TEXT)
            // Gift details are stored as JSON; unreadable data yields no gift
            val gift = if (message.giftJson.isBlank()) {
                null
            } else {
                runCatching {
                    val json = JSONObject(message.giftJson)
                    RemoteGiftMessage(
                        json.getString("gift_record_id"),
                        json.getString("gift_id"),
                        json.getString("title"),
                        json.getString("image_url"),
                        json.getString("animation_url"),
                        json.getString("animation_type"),
                        json.getInt("quantity"),
                        json.getDouble("unit_price"),
                        json.getDouble("total_cost"),
                    )
                }.getOrNull()
            }
            // Cached rows get ids prefixed with server-, so serverMessageId 42 becomes server-42.
            messages.add(
                ChatMessage(
                    "server-${message.serverMessageId}",
                    message.fromMe,
                    type,
                    message.payload,
                    message.durationSeconds,
                    message.read,
                    message.createdAt,
                    true,
                    message.contentHash,
                    message.etag,
                    message.mimeType,
                    message.sizeBytes,
                    gift,
                ),
            )
        }
        // Without a conversation record, hasMore is false, nextBeforeId is null and lastSyncedAt
        // is 0.
        return CachedChatSnapshot(
            messages,
            conversation != null && conversation.hasMoreBefore,
            conversation?.nextBeforeId,
            conversation?.latestSyncedAt ?: 0L,
        )
    }

    companion object {
        @JvmField
        val sortComparator = MultiComparator(SortKeyComparator(29), 9)

        @JvmStatic
        fun RemoteChatMessage.toCachedMessage(ownerHash: String, peerUserId: String): CachedMessage {
            val type = when {
                messageStatus == "revoked" -> MessageType.TEXT
                messageType == "TIMImageElem" -> MessageType.IMAGE
                messageType == "TIMSoundElem" -> MessageType.VOICE
                gift != null -> MessageType.GIFT
                // These kinds become CALL only when the trimmed content starts with one of two
                // fixed prefixes; any other text stays TEXT.
                messageType in setOf("TIMCustomElem", "Room", "CallRecord") -> {
                    val text = content.trim()
                    if (text.startsWith("\u8bed\u97f3\u901a\u8bdd") || text.startsWith("\u89c6\u9891\u901a\u8bdd")) {
                        MessageType.CALL
                    } else {
                        MessageType.TEXT
                    }
                }
                else -> MessageType.TEXT
            }
            val payload = when (type) {
                MessageType.TEXT -> content
                MessageType.IMAGE, MessageType.VOICE -> mediaUrl
                MessageType.GIFT, MessageType.CALL -> content
            }
            val duration = if (type == MessageType.VOICE) durationSeconds else 0
            // Seconds become milliseconds, with negative values clamped: 12 gives 12000, and -5
            // gives 0.
            val createdAtMillis = createdAtSeconds.coerceAtLeast(0L) * 1000L
            // Uses the same keys that loadCachedSnapshot reads, so renaming a key on either side
            // silently drops gifts from cached messages.
            val giftJson = gift?.let {
                val json = JSONObject()
                json.put("gift_record_id", it.giftRecordId)
                json.put("gift_id", it.giftId)
                json.put("title", it.title)
                json.put("image_url", it.imageUrl)
                json.put("animation_url", it.animationUrl)
                json.put("animation_type", it.animationType)
                json.put("quantity", it.quantity)
                json.put("unit_price", it.unitPrice)
                json.put("total_cost", it.totalCost)
                json.toString()
            }
            // A non-numeric id is stored as numeric id 0, only revoked messages get the second
            // current timestamp, every row is marked SYNCED, and a missing gift is stored as an
            // empty string, which the reader treats as no gift.
            return CachedMessage(
                ownerHash,
                peerUserId,
                id,
                id.toLongOrNull() ?: 0L,
                null,
                mine,
                type.name,
                payload,
                duration,
                isRead,
                createdAtMillis,
                System.currentTimeMillis(),
                if (messageStatus == "revoked") System.currentTimeMillis() else null,
                "SYNCED",
                contentHash,
                etag,
                mimeType,
                sizeBytes,
                giftJson ?: "",
            )
        }
    }
}
