// Stands for obfuscated internals of the AMap location SDK, which no registry serves.
// Written from the calls in app/callback2/CallbackHost.kt only; plain behaviour, no engine results.
package sensors

import thread.LooperHandler

/** Keeps the registered sensor listeners with their handlers. */
class SensorServiceImpl {
    @JvmField val listeners = HashMap<Any, LooperHandler>()

    fun register(listener: Any, handler: LooperHandler) {
        listeners[listener] = handler
    }
}
