package events

import java.util.concurrent.CopyOnWriteArraySet

/** Open chat screens listening for incoming chat events; each is told the peer id of an event. */
object ChatEventBus {
    val listeners: MutableSet<(String) -> Unit> = CopyOnWriteArraySet()
}
