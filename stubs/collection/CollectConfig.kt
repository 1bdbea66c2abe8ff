// Stands for obfuscated internals of the AMap location SDK, which no registry serves.
// Written from the calls in app/dispatch/DispatchHolder.kt only; plain behaviour, no engine results.
package collection

/** Collection switches. */
class CollectConfig {
    @JvmField var enabled: Boolean = false

    companion object {
        @JvmField var recordLocations: Boolean = false
    }
}
