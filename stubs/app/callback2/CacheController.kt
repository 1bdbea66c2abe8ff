// Stands for obfuscated internals of the AMap location SDK, which no registry serves.
// Written from the calls in app/callback2/CallbackHost.kt only; plain behaviour, no engine results.
package app.callback2

/** A cache kept in a key-value store; counts its refreshes. */
class CacheController(@JvmField val store: MutableMap<String, Any?>) {
    @JvmField var refreshes: Int = 0

    fun refresh() {
        refreshes++
    }
}
