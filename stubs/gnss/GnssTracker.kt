// Stands for obfuscated internals of the AMap location SDK, which no registry serves.
// Written from the calls in app/dispatch/DispatchHolder.kt only; plain behaviour, no engine results.
package gnss

/** Tracking state: suspended flag, resume time, end mark and stop. */
class GnssTracker {
    class Status {
        @JvmField var ended: Boolean = false
    }

    @JvmField var suspended: Boolean = false
    @JvmField var resumeTime: Long = 0L
    @JvmField val status = Status()
    @JvmField var stopped: Boolean = false

    fun stop() {
        stopped = true
    }
}
