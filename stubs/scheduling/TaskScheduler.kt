// Stands for obfuscated internals of the AMap location SDK, which no registry serves.
// Written from the calls in app/dispatch/DispatchHolder.kt only; plain behaviour, no engine results.
package scheduling

import java.util.concurrent.locks.ReentrantReadWriteLock

/** Scheduler state: its lock, destroyed flag and engine. */
class TaskScheduler {
    interface Engine {
        fun pause(reason: Int)
        fun resetMode(mode: Int)
    }

    @JvmField val lock = ReentrantReadWriteLock()
    @JvmField var destroyed: Boolean = false
    @JvmField var engine: Engine? = null
}
