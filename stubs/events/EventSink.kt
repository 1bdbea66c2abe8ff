// Stands for obfuscated internals of the AMap location SDK, which no registry serves.
// Written from the calls in app/dispatch/DispatchHolder.kt only; plain behaviour, no engine results.
package events

/** Receives an event with its code and two arguments. */
interface EventSink {
    fun onEvent(data: Any?, what: Int, arg1: Int, arg2: Int)
}
