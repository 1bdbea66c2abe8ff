// Stands for obfuscated internals of the AMap location SDK, which no registry serves.
// Written from the calls in app/dispatch/DispatchHolder.kt only; plain behaviour, no engine results.
package filtering

/** Switch of the location validity filter. */
object LocationFilter {
    @JvmField var enabled: Boolean = false
}
