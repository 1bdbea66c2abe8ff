// Stands for obfuscated internals of the AMap location SDK, which no registry serves.
// Written from the calls in app/callback2/CallbackHost.kt only; plain behaviour, no engine results.
package monitoring

import thread.LooperHandler

/** Keeps the registered monitor listeners with their handlers. */
class MonitorRegistry {
    @JvmField val listeners = HashMap<Any?, LooperHandler>()

    fun register(listener: Any?, handler: LooperHandler) {
        listeners[listener] = handler
    }

    companion object {
        @JvmField val instance = MonitorRegistry()
    }
}
