/*
 * Loads the user's blacklist from QinghuanApiClient and toggles one user's block state. load opens
 * a fresh ApiRequestSlot with an empty insertion-ordered map. fetchPage and BlacklistPageCallback
 * then call each other, one page per round trip, passing along the same requestId and the growing
 * map. updateBlockState uses the shared ObservedSets.pending set so that only one toggle per user
 * is in flight before it calls toggleBlock.
 */
package app.settings

import android.content.Context
import app.callback2.CallbackHost
import app.dispatch.DispatchHolder
import com.obdavio.qinghuan.network.ApiFailure
import com.obdavio.qinghuan.network.ApiRequestSlot
import com.obdavio.qinghuan.network.ApiResult
import com.obdavio.qinghuan.network.BlacklistPage
import com.obdavio.qinghuan.network.QinghuanApiClient
import com.obdavio.qinghuan.network.RemoteBlacklistEntry
import feed.ApiResultHandler

/**
 * 逐页读取黑名单直到 page.lastPage（最多 MAX_AUTO_PAGES 页），并以用户 ID 去重。
 */
class BlacklistController(
    context: Context,
) {
    val apiClient = QinghuanApiClient(context.applicationContext)
    val localStore = DispatchHolder(context.applicationContext)
    val events = prefsync.BlockStateEvents(prefsync.BlockStateStore(context.applicationContext))

    fun load(callback: (ApiResult<BlacklistPage>) -> Unit): CallbackHost {
        val slot = ApiRequestSlot()
        // Every page request carries the requestId from slot.begin(), so callbacks can later check
        // that it is still current; the returned CallbackHost wraps that same slot.
        fetchPage(1, LinkedHashMap(), slot, slot.begin(), callback)
        return CallbackHost(slot, 7)
    }

    fun updateBlockState(
        userId: String,
        callback: (ApiResult<Unit>) -> Unit,
    ) {
        // add returns false when userId is already pending, so a second toggle for the same user
        // fails at once with code -1 instead of sending a duplicate request; the lock makes the
        // check-and-add atomic across threads.
        val started =
            synchronized(ObservedSets.INSTANCE) {
                ObservedSets.pending.add(userId)
            }
        if (!started) {
            callback(
                ApiResult.Failure(
                    ApiFailure.Business(
                        code = -1,
                        userMessage = "黑名单状态正在更新，请稍候",
                    ),
                ),
            )
            return
        }
        apiClient.toggleBlock(userId, ApiResultHandler(userId, this, callback, 6))
    }

    fun fetchPage(
        page: Int,
        entries: LinkedHashMap<String, RemoteBlacklistEntry>,
        slot: ApiRequestSlot,
        requestId: Long,
        callback: (ApiResult<BlacklistPage>) -> Unit,
    ) {
        // With MAX_AUTO_PAGES at 20, a call for page 21 sends no request and reports a Parsing
        // failure; if slot.complete rejects the requestId, nothing is reported.
        if (page > MAX_AUTO_PAGES) {
            if (slot.complete(requestId)) {
                callback(
                    ApiResult.Failure(
                        ApiFailure.Parsing("黑名单分页超出客户端安全上限"),
                    ),
                )
            }
            return
        }
        // attach links the call returned by blacklist to this requestId. The callback carries page
        // and the accumulated map so it can continue with the next page.
        slot.attach(
            requestId,
            apiClient.blacklist(
                page = page,
                perPage = PAGE_SIZE,
                callback =
                    BlacklistPageCallback(
                        slot = slot,
                        requestId = requestId,
                        callback = callback,
                        existing = entries,
                        page = page,
                        controller = this,
                    ),
            ),
        )
    }

    internal companion object {
        /**
         * At 50 entries per page and 20 pages, an automatic load covers at most 1000 entries.
         */
        const val PAGE_SIZE = 50
        const val MAX_AUTO_PAGES = 20
    }
}
