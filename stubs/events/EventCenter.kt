// Stands for obfuscated internals of the AMap location SDK, which no registry serves.
// Written from the calls in app/callback2/CallbackHost.kt only; plain behaviour, no engine results.
package events

import algo.AlgoListener

/** Keeps the registered algorithm listeners. */
class EventCenter {
    @JvmField val listeners = ArrayList<AlgoListener>()

    fun unregister(listener: AlgoListener) {
        listeners.remove(listener)
    }

    companion object {
        private val instance = EventCenter()

        @JvmStatic
        fun getInstance(): EventCenter = instance
    }
}
