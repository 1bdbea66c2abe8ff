// Stands for obfuscated internals of the AMap location SDK, which no registry serves.
// Written from the calls in app/callback2/CallbackHost.kt only; plain behaviour, no engine results.
package thread

/** A handler on a worker looper. */
class LooperHandler {
    @JvmField var released: Boolean = false

    fun release() {
        released = true
    }
}
