/*
 * Handles one page response of a blacklist load and decides whether to fail, fetch the next page
 * or finish. A result whose requestId is no longer current on the slot is dropped. Otherwise the
 * page is merged into a copy of the map carried from earlier pages. Then either
 * controller.fetchPage runs for page + 1, or the final user ID set is written to
 * BlacklistMirrorStore and the combined BlacklistPage is reported. Each terminal path calls the
 * callback only when slot.complete(requestId) returns true.
 */
package app.settings

import com.obdavio.qinghuan.network.ApiFailure
import com.obdavio.qinghuan.network.ApiRequestSlot
import com.obdavio.qinghuan.network.ApiResult
import com.obdavio.qinghuan.network.BlacklistPage
import com.obdavio.qinghuan.network.RemoteBlacklistEntry
import app.tasks.CallbackDispatcher

class BlacklistPageCallback(
    val slot: ApiRequestSlot,
    val requestId: Long,
    val callback: (ApiResult<BlacklistPage>) -> Unit,
    val existing: LinkedHashMap<String, RemoteBlacklistEntry>,
    val page: Int,
    val controller: BlacklistController,
) : (ApiResult<BlacklistPage>) -> Unit {
    override fun invoke(result: ApiResult<BlacklistPage>) {
        // A response for a superseded request is dropped here, before it can merge entries or
        // start another page.
        if (!slot.isCurrent(requestId)) return
        when (result) {
            is ApiResult.Failure -> {
                if (slot.complete(requestId)) {
                    callback(result)
                }
            }

            is ApiResult.Success -> {
                // Entries are copied rather than mutating existing. Blank IDs are skipped. A
                // repeated ID replaces the stored entry but keeps its first position, because
                // re-putting a LinkedHashMap key does not change its order.
                val collected =
                    LinkedHashMap<String, RemoteBlacklistEntry>(existing).apply {
                        result.value.entries.forEach { entry ->
                            entry.person.id
                                .takeIf { it.isNotBlank() }
                                ?.let { put(it, entry) }
                        }
                    }
                // The raise to page stops a low server value from causing a loop: lastPage 0 on
                // page 1 becomes 1, so the else branch finishes.
                val responseLastPage = result.value.lastPage.coerceAtLeast(page)
                when {
                    // If the server reports 25 pages, the load fails now instead of fetching 20
                    // pages and then failing.
                    responseLastPage > BlacklistController.MAX_AUTO_PAGES -> {
                        if (slot.complete(requestId)) {
                            callback(
                                ApiResult.Failure(
                                    ApiFailure.Parsing(
                                        "黑名单分页超出客户端安全上限",
                                    ),
                                ),
                            )
                        }
                    }

                    // Page 2 of 4 fetches page 3 with the merged map and the same requestId.
                    page < responseLastPage -> {
                        controller.fetchPage(
                            page = page + 1,
                            entries = collected,
                            slot = slot,
                            requestId = requestId,
                            callback = callback,
                        )
                    }

                    else -> {
                        val entries = collected.values.toList()
                        val userIds = entries.mapTo(LinkedHashSet<String>()) { it.person.id }
                        // 把最终的用户 ID 集合写回本地黑名单状态
                        BlacklistMirrorStore(controller.apiClient.appContext).update { CallbackDispatcher(userIds, 11).invoke(it) as BlacklistMirrorState }
                        // total is at least the number of collected entries, so a total of 0 with
                        // 3 entries becomes 3. currentPage and lastPage describe the last page
                        // that was reached.
                        if (slot.complete(requestId)) {
                            callback(
                                ApiResult.Success(
                                    BlacklistPage(
                                        entries = entries,
                                        total =
                                            result.value.total
                                                .coerceAtLeast(entries.size),
                                        currentPage = page,
                                        lastPage = responseLastPage,
                                    ),
                                ),
                            )
                        }
                    }
                }
            }
        }
    }
}
