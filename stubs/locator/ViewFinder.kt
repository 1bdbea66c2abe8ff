// Stands for obfuscated internals of the AMap location SDK, which no registry serves.
// Written from the calls in app/callback2/CallbackHost.kt only; plain behaviour, no engine results.
package locator

import common.LocationCallback
import thread.LooperHandler

/** Makes handlers on worker loopers and hands out the location services. */
object ViewFinder {
    @JvmField val handlers = Handlers()
    @JvmField val services = Services()

    class Handlers {
        fun create(looperHandler: LooperHandler, callback: LocationCallback?): Handler = Handler(looperHandler, callback)
    }

    /** A handler that keeps its scheduled tasks and their delays. */
    class Handler(@JvmField val looperHandler: LooperHandler?, @JvmField val callback: LocationCallback?) {
        @JvmField val scheduled = HashMap<Int, Long>()

        fun scheduleTask(id: Int, delay: Long) {
            scheduled[id] = delay
        }

        fun cancelTask(id: Int) {
            scheduled.remove(id)
        }
    }

    class Services {
        private val sensorService = sensors.SensorServiceImpl()
        private val gnssProvider = providers.GnssProviderImpl()

        fun sensorService(): Any = sensorService
        fun gnssProvider(): Any = gnssProvider
    }
}
