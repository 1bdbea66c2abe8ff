// Stands for obfuscated internals of the AMap location SDK, which no registry serves.
// Written from the calls in app/dispatch/DispatchHolder.kt only; plain behaviour, no engine results.
package schema

/** Columns of the count table. */
object CountColumns {
    @JvmField val ALL = arrayOf("ID", "type", "time", "value")
}
