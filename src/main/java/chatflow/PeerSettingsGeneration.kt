package chatflow

import java.util.concurrent.atomic.AtomicInteger

/** Counts changes of per-peer conversation settings (remark, mute, pin); the chat reloads its peer settings when it moved. */
object PeerSettingsGeneration {
    private val counter = AtomicInteger()

    val current: Int
        get() = counter.get()

    fun bump() {
        counter.incrementAndGet()
    }
}
