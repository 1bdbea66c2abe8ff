// Stands for obfuscated internals of the AMap location SDK, which no registry serves.
// Written from the calls in app/callback2/CallbackHost.kt only; plain behaviour, no engine results.
package app.callback2

/** A cache kept in a key-value store that can be refreshed. */
abstract class CacheController(@JvmField val store: MutableMap<String, Any?>) {
    abstract fun refresh()
}
