// Stands for obfuscated internals of the AMap location SDK, which no registry serves.
// Written from the calls in app/dispatch/DispatchHolder.kt only; plain behaviour, no engine results.
package correction

/** A task of the correction engine; does nothing here. */
class CorrectionTask(@JvmField val owner: CorrectionManager, @JvmField val kind: Int) : Runnable {
    override fun run() {}
}
