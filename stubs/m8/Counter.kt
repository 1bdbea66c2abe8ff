// Stands for obfuscated internals of the AMap location SDK, which no registry serves.
// Written from the calls in app/call/AppHelper.kt only; plain behaviour.
package m8

/** Named counters. */
object a_2 {
    private val counts = HashMap<String, Int>()

    @Synchronized
    fun a(name: String) {
        counts[name] = (counts[name] ?: 0) + 1
    }
}
