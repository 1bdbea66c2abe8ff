// Stands for obfuscated internals of the AMap location SDK, which no registry serves.
// Written from the calls in app/dispatch/DispatchHolder.kt only; plain behaviour, no engine results.
package sync

/** Counts the sync requests it is given. */
class SyncScheduler {
    @JvmField var requests: Int = 0

    fun requestSync() {
        requests++
    }
}
