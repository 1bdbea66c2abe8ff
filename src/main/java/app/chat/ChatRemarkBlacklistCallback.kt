/*
 * Handles two ApiResult callbacks for ChatActivity chosen by kind, each first checking its request
 * id against a slot: kind 0 sets a bound text to the peer's remark-formatted name, and any other
 * kind derives blacklist flags from a blacklist page.
 */
package app.chat

import app.feed.HomePerson
import chatflow.PeerSettingsGeneration
import settings.BlacklistGeneration
import com.obdavio.qinghuan.chat.ChatActivity
import com.obdavio.qinghuan.network.ApiResult
import com.obdavio.qinghuan.network.BlacklistPage
import com.obdavio.qinghuan.network.RemoteConversationSetting

class ChatRemarkBlacklistCallback(
    private val activity: ChatActivity,
    private val requestId: Long,
    private val target: HomePerson,
    private val kind: Int
) : Function1<ApiResult<*>, Unit> {
    override fun invoke(result: ApiResult<*>) {
        when (kind) {
            0 -> {
                val a = activity
                val c = target
                if (!activity.peerHistorySlot.complete(requestId)) return
                a.messagesLoading = false
                // On failure the text falls back to the plain display name, and relationshipStamp
                // keeps its previous value.
                a.binding.n.text = when (result) {
                    is ApiResult.Success -> {
                        a.relationshipStamp = PeerSettingsGeneration.current
                        RemarkFormatter.format(
                            c.displayName,
                            (result.value as RemoteConversationSetting).remarkName
                        )
                    }
                    is ApiResult.Failure -> c.displayName
                }
            }
            else -> {
                val a = activity
                val c = target
                if (!activity.messageSendSlot.complete(requestId)) return
                a.wasFocused = false
                when (result) {
                    is ApiResult.Success -> {
                        // The peer counts as blacklisted only if some entry's person id equals the
                        // target id; an empty page gives false.
                        a.blacklistedByMe = (result.value as BlacklistPage).entries.any { it.person.id == c.personId }
                        // notificationsMuted records whether the page loaded: true on success,
                        // false on failure, where blacklistedByMe and historyStamp stay as they
                        // were.
                        a.notificationsMuted = true
                        a.historyStamp = BlacklistGeneration.current
                    }
                    is ApiResult.Failure -> a.notificationsMuted = false
                }
            }
        }
    }
}
