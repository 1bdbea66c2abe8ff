// Stands for obfuscated internals of the AMap location SDK, which no registry serves.
// Written from the calls in app/callback2/CallbackHost.kt only; plain behaviour, no engine results.
package scan

import java.util.concurrent.locks.ReentrantReadWriteLock
import locator.ViewFinder

/** State of the scan scheduler. */
class ScanScheduler(@JvmField val config: Any?, @JvmField val listener: Any) {
    lateinit var handler: ViewFinder.Handler
    @JvmField val lock = Any()
    @JvmField var startTime: Long = 0L
    @JvmField val rwLock = ReentrantReadWriteLock()
}
