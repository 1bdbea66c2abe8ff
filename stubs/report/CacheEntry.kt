// Stands for obfuscated internals of the AMap location SDK, which no registry serves.
// Written from the calls in app/util3/AppUtils.kt only; plain behaviour.
package report

import uploader.Uploader
import java.util.concurrent.locks.ReentrantReadWriteLock

/** The report cache: the uploader in use (guarded by [lock]) and the records kept for later. */
object CacheEntry {
    @JvmField
    val lock = ReentrantReadWriteLock()

    @JvmField
    var uploader: Uploader? = null

    private val stored = ArrayList<Pair<Int, ByteArray?>>()

    /** Keeps a record in memory (at most 100, the oldest dropped first). */
    @JvmStatic
    fun store(type: Int, data: ByteArray?) {
        lock.writeLock().lock()
        try {
            if (stored.size >= 100) stored.removeAt(0)
            stored.add(type to data)
        } finally {
            lock.writeLock().unlock()
        }
    }
}
