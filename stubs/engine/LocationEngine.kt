// Stands for obfuscated internals of the AMap location SDK, which no registry serves.
// Written from the calls in app/callback2/CallbackHost.kt only; plain behaviour, no engine results.
package engine

/** The location engine: holds its callback and the request it was started with. */
class LocationEngine {
    @JvmField var callback: Any? = null
    @JvmField var request: request.SollatixValidator? = null
    @JvmField var starts: Int = 0

    fun start(request: request.SollatixValidator?) {
        this.request = request
        starts++
    }

    fun restart() {
        starts++
    }
}
