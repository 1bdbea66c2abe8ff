// Stands for obfuscated internals of the AMap location SDK, which no registry serves.
// Written from the calls in app/dispatch/DispatchHolder.kt only; plain behaviour, no engine results.
package stats

/** Named counters. */
object Stats {
    class Counter {
        private val counts = HashMap<String, Int>()

        @Synchronized fun increment(name: String) { counts[name] = (counts[name] ?: 0) + 1 }
    }

    @JvmField val counter = Counter()
}
