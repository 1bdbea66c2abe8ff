// Stands for obfuscated internals of the AMap location SDK, which no registry serves.
// Written from the calls in app/callback2/CallbackHost.kt only; plain behaviour, no engine results.
package providers

/** Keeps the registered GNSS listeners with their handlers. */
class GnssProviderImpl {
    @JvmField val listeners = HashMap<Any, Any?>()

    fun register(listener: Any, handler: Any?) {
        listeners[listener] = handler
    }

    fun unregister(listener: Any) {
        listeners.remove(listener)
    }
}
