// Stands for obfuscated internals of the AMap location SDK, which no registry serves.
// Written from the calls in app/callback2/CallbackHost.kt only; plain behaviour, no engine results.
package status

/** A status that can be brought up to date. */
fun interface StatusResponse {
    fun update()
}
