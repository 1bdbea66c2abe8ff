// Stands for obfuscated internals of the AMap location SDK, which no registry serves.
// Written from the calls in app/dispatch/DispatchHolder.kt only; plain behaviour, no engine results.
package gnss

import correction.CorrectionManager
import looper.AmapLooper

/** State of the GNSS algorithm manager. */
class GnssAlgoManager {
    @JvmField var looper: AmapLooper? = null
    @JvmField var handler: core.Env.LooperHandler? = null
    @JvmField var softGnss: SoftGnss? = null
    @JvmField var correction: CorrectionManager? = null
    @JvmField var map3d: Map3dEngine? = null
    @JvmField var prepared: Boolean = false
    @JvmField val requests = HashMap<Int, algo.AlgoRequest>()
    @JvmField var gnssListener: Any = Any()
    @JvmField var taskHandler: task.TaskHandler? = null
    @JvmField var retryCount: Int = 0
    @JvmField var polling: Boolean = false
    @JvmField var pollTask: Runnable = Runnable {}
    @JvmField var fastMode: Boolean = false
    @JvmField var session: Session? = null
    @JvmField var runner: Runner? = null
    @JvmField var lastLocation: locations.GnssLocation? = null
    @JvmField var reporter: Reporter? = null
    @JvmField var running: Boolean = false

    class Session(@JvmField val listener: Any?) {
        @JvmField var active: Boolean = false
        @JvmField var count: Int = 0
    }

    class Runner(@JvmField val thread: Any?, @JvmField val handler: Any?)

    class Reporter(@JvmField val handler: task.TaskHandler?)

    fun start() { running = true }

    fun stop() { running = false }

    fun startDefault() { running = true }

    fun removeRequest(type: Int) { requests.remove(type) }
}
