package chatflow

import com.obdavio.qinghuan.chat.ChatActivity
import core.IncomingChatEvents

/**
 * Kind 0: an incoming chat event reached the open chat screen. Only the resumed screen of that
 * peer takes it, as onResume does; otherwise it waits for the next resume.
 */
class ChatEventListener(private val activity: ChatActivity, private val kind: Int) : (String) -> Unit {
    override fun invoke(peerUserId: String) {
        val a = activity
        val target = a.peer ?: return
        if (!a.resumed || a.isFinishing || peerUserId != target.id) return
        val event = IncomingChatEvents.latestFor(peerUserId) ?: return
        val remote = event.message
        if (remote != null) a.mergeRemoteMessage(remote) else a.loadHistory()
        if (!event.animationPlayed) {
            event.animationPlayed = true
            a.playGiftAnimation(event.animationUrl, event.animationType)
        }
    }
}
