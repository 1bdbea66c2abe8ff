// Stands for obfuscated internals of the AMap location SDK, which no registry serves.
// Written from the calls in app/dispatch/DispatchHolder.kt only; plain behaviour, no engine results.
package correction

/** A callback of the correction engine; holds its owner. */
class CorrectionCallback(@JvmField val owner: CorrectionManager, @JvmField val kind: Int)
