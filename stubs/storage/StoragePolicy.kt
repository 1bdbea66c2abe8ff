// Stands for obfuscated internals of the AMap location SDK, which no registry serves.
// Written from the calls in app/dispatch/DispatchHolder.kt only; plain behaviour, no engine results.
package storage

/** Sizing and flushing of a counted table. */
interface StoragePolicy {
    fun ensureCapacity(d: Long): Boolean
    fun getBufferSize(): Long
    fun getStorePeriod(): Long
    fun flush(list: ArrayList<*>)
}
