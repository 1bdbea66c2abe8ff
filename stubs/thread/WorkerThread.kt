// Stands for obfuscated internals of the AMap location SDK, which no registry serves.
// Written from the calls in app/callback2/CallbackHost.kt only; plain behaviour, no engine results.
package thread

/** A worker thread that can be told to quit. */
class WorkerThread {
    @JvmField var quit: Boolean = false

    fun quit() {
        quit = true
    }
}
