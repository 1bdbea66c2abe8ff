package app.realtime

import java.util.concurrent.CopyOnWriteArraySet

/**
 * Listeners of the realtime connection registered by visible screens. They are dropped all at
 * once when the session ends, so no listener of the previous account stays attached.
 */
object ConnectivityListeners {
    val listeners: MutableSet<Any> = CopyOnWriteArraySet()

    fun release() {
        listeners.clear()
    }

    fun reset() = release()
}
