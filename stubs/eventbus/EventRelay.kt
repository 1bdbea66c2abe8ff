// Stands for obfuscated internals of the AMap location SDK, which no registry serves.
// Written from the calls in app/dispatch/DispatchHolder.kt only; plain behaviour, no engine results.
package eventbus

import events.EventSink

/** Keeps the last event it was handed. */
class EventRelay : EventSink {
    @JvmField var lastData: Any? = null
    @JvmField var lastWhat: Int = 0

    override fun onEvent(data: Any?, what: Int, arg1: Int, arg2: Int) {
        lastData = data
        lastWhat = what
    }
}
