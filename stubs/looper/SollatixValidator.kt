// Stands for obfuscated internals of the AMap location SDK, which no registry serves.
// Written from the calls in app/callback2/CallbackHost.kt only; plain behaviour, no engine results.
package looper

/** Receives events posted to a looper. */
interface SollatixValidator {
    fun onEvent(obj: Any?, what: Int, arg1: Int, arg2: Int)
    fun reset()
}
