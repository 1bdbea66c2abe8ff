// Stands for obfuscated internals of the AMap location SDK, which no registry serves.
// Written from the calls in app/callback2/CallbackHost.kt only; plain behaviour, no engine results.
package task

/** Runs posted tasks; keeps those not yet run. */
class TaskHandler {
    @JvmField val pending = ArrayList<Runnable>()

    fun post(task: Runnable): Boolean = pending.add(task)

    fun postDelayed(task: Runnable, delay: Long): Boolean = pending.add(task)

    fun removeCallbacks(task: Runnable) {
        pending.remove(task)
    }

    fun removeAll() {
        pending.clear()
    }
}
