/*
 * Runnable with two unrelated jobs, selected by the private mode flag. Mode 0 requests the next
 * history page after a page has been persisted. Mode 1 writes a pending-send record into the
 * owner's chat cache database. Each public constructor fills only the lateinit fields for its own
 * mode, so run must never touch the other mode's fields, or it throws
 * UninitializedPropertyAccessException. The send path stores a hash of the message text, never the
 * text itself, and any failure inside it is swallowed by runCatching.
 */
package chat.cache

import app.chat.ChatHistoryCallback
import com.obdavio.qinghuan.chat.cache.ChatCacheDatabase
import com.obdavio.qinghuan.chat.cache.ChatCacheDatabase_Impl
import com.obdavio.qinghuan.network.ApiRequestSlot
import com.obdavio.qinghuan.network.ChatHistoryPage
import sync.SyncAccumulator
import java.security.MessageDigest

internal class MessagePersistTask private constructor(private val mode: Int) : Runnable {
    private lateinit var controller: ChatSyncRepository
    private lateinit var slot: ApiRequestSlot
    private var generation: Long = 0L
    private lateinit var request: Account
    private lateinit var messageId: String
    private lateinit var page: ChatHistoryPage
    private lateinit var handler: PersistedPage
    private lateinit var progress: SyncAccumulator
    private lateinit var callback: ChatHistoryCallback

    private lateinit var tracker: ChatSendQueue
    private var userId: Long = 0L
    private lateinit var conversationId: String
    private lateinit var clientMessageId: String
    private lateinit var messageType: String
    private lateinit var content: String
    private var reference: String? = null
    private lateinit var status: String
    private var detail: String? = null

    // Continues the sync with the next page after a page has been stored
    constructor(
        controller: ChatSyncRepository,
        slot: ApiRequestSlot,
        generation: Long,
        request: Account,
        messageId: String,
        page: ChatHistoryPage,
        handler: PersistedPage,
        progress: SyncAccumulator,
        callback: ChatHistoryCallback,
    ) : this(0) {
        this.controller = controller
        this.slot = slot
        this.generation = generation
        this.request = request
        this.messageId = messageId
        this.page = page
        this.handler = handler
        this.progress = progress
        this.callback = callback
    }

    // Stores a send record in the local chat cache
    constructor(
        tracker: ChatSendQueue,
        userId: Long,
        conversationId: String,
        clientMessageId: String,
        messageType: String,
        content: String,
        reference: String?,
        status: String,
        detail: String?,
    ) : this(1) {
        this.tracker = tracker
        this.userId = userId
        this.conversationId = conversationId
        this.clientMessageId = clientMessageId
        this.messageType = messageType
        this.content = content
        this.reference = reference
        this.status = status
        this.detail = detail
    }

    override fun run() {
        when (mode) {
            0 -> {
                // A stale generation means a newer sync has taken the slot, so this continuation
                // is dropped instead of racing it.
                if (controller.cancelled.get() || !slot.isCurrent(generation)) return
                // Passes null where the first round passed the message id. The request continues
                // from the page's next cursor, with the newest server id recorded by the persisted
                // page and the same accumulator, so the limits count across pages.
                controller.requestHistoryPage(
                    request,
                    messageId,
                    null,
                    page.nextSyncCursor,
                    handler.newestServerMessageId,
                    progress,
                    slot,
                    generation,
                    callback,
                )
            }
            else -> runCatching {
                val ownerHash = com.bumptech.glide.c_2.s(userId)
                val dao = ChatCacheDatabase.limitConfig.getDatabase(tracker.appContext, ownerHash).getCacheStore()
                val cachedCount = dao.countMessages(ownerHash)
                // Only a SHA-256 hex digest of the content is stored
                val contentHash = MessageDigest.getInstance("SHA-256")
                    .digest(content.toByteArray(Charsets.UTF_8))
                    .joinToString("") { "%02x".format(it) }
                // Worked case: status FAILED_AMBIGUOUS with 0 cached messages gives 0, and with 5
                // cached messages gives 1; any other status gives 0.
                val ambiguous = if (cachedCount > 0 && status == "FAILED_AMBIGUOUS") 1 else 0
                val record = CachedPendingSend(
                    ownerHash,
                    conversationId,
                    clientMessageId,
                    messageType,
                    contentHash,
                    reference,
                    status,
                    ambiguous,
                    detail,
                    System.currentTimeMillis(),
                )
                com.bumptech.glide.c_2.u(dao.database as ChatCacheDatabase_Impl, false, true) { connection ->
                    (dao.fourthAdapter as RecordInsertAdapter).insert(connection, record)
                }
            }
        }
    }
}
