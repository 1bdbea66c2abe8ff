/*
 * Applies a finished chat history request to ChatActivity: stale or late results are dropped, a
 * success replaces the page only when it differs and may mark messages read, a failure falls back
 * to any cached snapshot, and the list is re-rendered only if layout changed.
 */
package app.chat

import app.analytics.AnalyticsStore
import app.callback3.DeferredTask
import app.callback3.HexEncoder
import app.feed.HomePerson
import chat.cache.ApiFailure2
import chat.cache.Failure2
import chat.cache.Success
import com.obdavio.qinghuan.chat.ChatActivity

class ChatHistoryCallback(
    private val activity: ChatActivity,
    private val requestId: Long,
    private val keepScroll: Boolean,
    private val scrollToBottom: Boolean,
    private val excludedId: String?,
    private val target: HomePerson,
    private val scrollOffset: Int
) : Function1<ApiFailure2, Unit> {

    override fun invoke(result: ApiFailure2) {
        val a = activity
        // Results whose request id the slot no longer accepts are ignored before any activity
        // state is touched.
        if (!activity.historySlot.complete(requestId)) return
        if (activity.isFinishing || activity.isDestroyed) return
        a.historyLoading = false
        // With keepScroll set, the list is redrawn only if the success branch applies a changed
        // page.
        var layoutChanged = !keepScroll
        when (result) {
            is Success -> {
                val s = result.snapshot
                // Earlier pages stop at 200 messages: a snapshot with hasMore and 200 messages
                // yields false and a null cursor.
                val nextEarlierHasMore = s.hasMore && s.messages.size < 200
                val nextCursor = s.nextBeforeId.takeIf { nextEarlierHasMore }
                if (a.messages != s.messages ||
                    a.hasEarlierMessages != nextEarlierHasMore ||
                    a.earlierCursor != nextCursor) {
                    a.applyHistoryPage(s)
                    layoutChanged = true
                }
                a.historyLoaded = true
                // Read marks are written only when no id is excluded and the server reported a
                // newest message id.
                if (excludedId == null) {
                    result.newestServerMessageId?.let {
                        val p = target.personId
                        (a.peerSyncLazy.value as chat.cache.ChatCacheStore).markRead(p, it, HexEncoder(8))
                        AnalyticsStore(a).markRead(p, it)
                        a.conversationReadStoreLazy.value.markConversationRead(p, it, HexEncoder(6))
                    }
                }
            }
            is Failure2 -> if (!keepScroll) {
                result.cachedSnapshot?.let(a::applyHistoryPage)
                a.loadError = result.message
                a.historyLoaded = result.cachedSnapshot != null
            }
        }
        if (layoutChanged) {
            a.renderMessages(scrollToBottom)
            if (!scrollToBottom) {
                a.binding.l.post(DeferredTask(a, scrollOffset, 1))
            }
        }
    }
}
