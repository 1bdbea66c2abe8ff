// Stands for obfuscated internals of the AMap location SDK, which no registry serves.
// Written from the calls in app/dispatch/DispatchHolder.kt only; plain behaviour, no engine results.
package eventbus

import events.EventSink

/** Hands events on to the sinks added to it. */
class EventRelay : EventSink {
    private val sinks = ArrayList<EventSink>()

    fun add(sink: EventSink) {
        sinks.add(sink)
    }

    override fun onEvent(data: Any?, what: Int, arg1: Int, arg2: Int) {
        for (sink in sinks) sink.onEvent(data, what, arg1, arg2)
    }
}
