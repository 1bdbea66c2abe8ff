package tasks

import core.IncomingChatEvents
import events.ChatEventBus

/** Small main-thread tasks chosen by kind; kind 5 hands the pending incoming chat events to the open chat screens. */
class SimpleTask(private val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            5 -> for (peerUserId in IncomingChatEvents.pendingPeers()) {
                for (listener in ChatEventBus.listeners) listener(peerUserId)
            }
        }
    }
}
