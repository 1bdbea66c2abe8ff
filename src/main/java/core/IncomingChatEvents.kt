package core

import com.obdavio.qinghuan.network.RemoteChatMessage
import java.util.concurrent.ConcurrentHashMap

/**
 * The newest incoming chat event per peer (a message, or only a sign that history changed), with
 * the gift animation it may carry. An open chat takes its peer's event when it resumes.
 */
object IncomingChatEvents {
    class Event(
        val peerUserId: String,
        val message: RemoteChatMessage?,
        val animationUrl: String,
        val animationType: String,
    ) {
        @Volatile
        var animationPlayed = animationUrl.isBlank()
    }

    private val latest = ConcurrentHashMap<String, Event>()

    /** Takes the peer's pending event, so it is handled once. */
    fun latestFor(peerUserId: String): Event? = latest.remove(peerUserId)

    fun pendingPeers(): Set<String> = HashSet(latest.keys)
}
