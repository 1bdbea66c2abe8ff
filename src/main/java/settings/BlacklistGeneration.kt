package settings

import java.util.concurrent.atomic.AtomicInteger

/** Counts changes of the local blacklist; a screen that saw another value reloads its blacklist state. */
object BlacklistGeneration {
    private val counter = AtomicInteger()

    val current: Int
        get() = counter.get()

    fun bump() {
        counter.incrementAndGet()
    }
}
