package chatflow

import app.feed.HomePerson
import com.obdavio.qinghuan.chat.ChatActivity
import com.obdavio.qinghuan.network.ApiResult
import com.obdavio.qinghuan.network.RemoteConversation
import settings.BlacklistGeneration

/**
 * Kind 0 applies the peer's conversation settings (a remark replaces the title); kind 1 applies a
 * blacklist sync. Results of superseded requests are dropped by the slot.
 */
@Suppress("UNCHECKED_CAST")
class ChatSyncCallback(
    private val activity: ChatActivity,
    private val requestId: Long,
    private val target: HomePerson,
    private val kind: Int,
) : (ApiResult<*>) -> Unit {
    override fun invoke(result: ApiResult<*>) {
        val a = activity
        if (kind == 0) {
            if (!a.peerHistorySlot.complete(requestId)) return
            a.messagesLoading = false
            if (a.isFinishing || a.isDestroyed) return
            a.relationshipStamp = PeerSettingsGeneration.current
            val conversation = (result as? ApiResult.Success<RemoteConversation?>)?.value ?: return
            a.binding.chatTitle.text = conversation.remarkName.trim().ifEmpty { target.name }
            return
        }
        if (!a.messageSendSlot.complete(requestId)) return
        a.wasFocused = false
        if (a.isFinishing || a.isDestroyed) return
        if (result is ApiResult.Success) {
            val ids = result.value as Set<String>
            a.blacklistedByMe = ids.contains(target.id)
            a.notificationsMuted = true
            a.historyStamp = BlacklistGeneration.current
            a.updateIntimacyLabel()
        }
    }
}
