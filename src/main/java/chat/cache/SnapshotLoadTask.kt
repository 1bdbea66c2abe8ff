/*
 * Runnable with two jobs, selected by the private mode. Mode 0 starts a history request round, and
 * mode 1 reports a failure on the main handler together with whatever cached snapshot can be
 * loaded. Both modes return early when the repository is cancelled or the slot's generation is no
 * longer current.
 */
package chat.cache

import app.chat.ChatHistoryCallback
import com.obdavio.qinghuan.chat.cache.ChatCacheDatabase
import com.obdavio.qinghuan.network.ApiRequestSlot
import sync.SyncAccumulator

internal class SnapshotLoadTask private constructor(
    private val mode: Int,
    private val controller: ChatSyncRepository,
    private val slot: ApiRequestSlot,
    private val generation: Long,
    private val request: Account,
    private val clientId: String,
    private val messageId: String?,
    private val errorMessage: String?,
    private val callback: ChatHistoryCallback,
) : Runnable {
    // Starts a sync round, resuming from the stored cursor when no message id is given
    constructor(
        slot: ApiRequestSlot,
        generation: Long,
        controller: ChatSyncRepository,
        messageId: String?,
        request: Account,
        clientId: String,
        callback: ChatHistoryCallback,
    ) : this(0, controller, slot, generation, request, clientId, messageId, null, callback)

    // Reports a failed sync together with the locally cached snapshot
    constructor(
        controller: ChatSyncRepository,
        slot: ApiRequestSlot,
        generation: Long,
        request: Account,
        clientId: String,
        callback: ChatHistoryCallback,
        errorMessage: String?,
    ) : this(1, controller, slot, generation, request, clientId, null, errorMessage, callback)

    override fun run() {
        when (mode) {
            0 -> {
                val ownerHash = request.ownerHash
                if (!slot.isCurrent(generation) || controller.cancelled.get()) return
                val incremental = messageId == null
                val cursor = if (incremental) {
                    // If the database cannot be opened or holds no record, the cursor stays null
                    // and the round still runs without a stored cursor.
                    runCatching {
                        ChatCacheDatabase.limitConfig.getDatabase(controller.appContext, ownerHash)
                            .getCacheStore()
                            .queryRecord(ownerHash, clientId)
                    }.getOrNull()?.syncCursor
                } else {
                    null
                }
                controller.requestHistoryPage(
                    request,
                    clientId,
                    messageId,
                    cursor,
                    null,
                    SyncAccumulator(6),
                    slot,
                    generation,
                    callback,
                )
            }
            else -> {
                if (controller.cancelled.get() || !slot.isCurrent(generation)) return
                // Errors while loading the snapshot are swallowed and give a null snapshot, so the
                // callback still receives the failure; a null message becomes an empty string.
                val snapshot = runCatching { controller.loadCachedSnapshot(request, clientId) }.getOrNull()
                // Delivery is posted to mainHandler, so the callback runs on that handler's thread
                // rather than on the executor.
                controller.mainHandler.post(
                    ResultDispatchTask(slot, generation, controller, callback, Failure2(errorMessage.orEmpty(), snapshot), 0)
                )
            }
        }
    }
}
