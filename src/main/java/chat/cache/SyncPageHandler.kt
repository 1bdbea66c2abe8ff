/*
 * Callback for one history page response. It drops results for cancelled or superseded requests
 * and checks pages against the round's limits. It then hands the page, on the executor, either to
 * ChatCacheSyncTask for storage or to SnapshotLoadTask to report a failure. Network failures take
 * the same reporting path, using the error's user message.
 */
package chat.cache

import app.chat.ChatHistoryCallback
import com.obdavio.qinghuan.network.ApiRequestSlot
import com.obdavio.qinghuan.network.ApiResult
import com.obdavio.qinghuan.network.ChatHistoryPage
import sync.SyncAccumulator

internal class SyncPageHandler(
    private val controller: ChatSyncRepository,
    private val slot: ApiRequestSlot,
    private val generation: Long,
    private val cursor: String?,
    private val progress: SyncAccumulator,
    private val request: Account,
    private val clientId: String,
    private val callback: ChatHistoryCallback,
    private val serverMessageId: String?,
    private val nextCursor: String?,
) : (ApiResult<ChatHistoryPage>) -> Unit {
    override fun invoke(result: ApiResult<ChatHistoryPage>) {
        if (controller.cancelled.get() || !slot.isCurrent(generation)) return
        when (result) {
            is ApiResult.Success -> {
                val page = result.value
                // The guards run only when cursor is null; when a cursor is present, every
                // successful page goes straight to storage.
                val guardError = if (cursor == null) {
                    val messageCount = page.messages.size + page.newMessages.size + page.messageUpdates.size
                    // Counts add up across the pages of a round: pages of 400 and then 700
                    // messages give 1100, which passes the limit of 1000 and stops the round at
                    // the second page.
                    progress.messageCount += messageCount.coerceAtLeast(0)
                    when {
                        progress.messageCount > 1000 -> "聊天增量数据超出单轮安全上限，已停止本轮同步，请稍后重试"
                        // A page that reports more data must supply a non-blank next cursor that
                        // has not been visited in this round; a blank or repeated cursor stops the
                        // round.
                        page.syncHasMore && page.nextSyncCursor.orEmpty().trim()
                            .let { it.isEmpty() || progress.visitedCursors.contains(it) } -> "聊天增量游标异常，已停止本轮同步，请稍后重试"
                        else -> null
                    }
                } else {
                    null
                }
                if (guardError != null) {
                    controller.executor.execute(
                        SnapshotLoadTask(
                            controller,
                            slot,
                            generation,
                            request,
                            clientId,
                            callback,
                            guardError,
                        )
                    )
                } else {
                    controller.executor.execute(
                        ChatCacheSyncTask(
                            controller,
                            slot,
                            generation,
                            page,
                            request,
                            clientId,
                            serverMessageId,
                            nextCursor,
                            cursor,
                            progress,
                            callback,
                        )
                    )
                }
            }
            is ApiResult.Failure -> controller.executor.execute(
                SnapshotLoadTask(
                    controller,
                    slot,
                    generation,
                    request,
                    clientId,
                    callback,
                    result.error.userMessage,
                )
            )
        }
    }
}
