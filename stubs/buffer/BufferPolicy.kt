// Stands for obfuscated internals of the AMap location SDK, which no registry serves.
// Written from the calls in app/callback2/CallbackHost.kt only; plain behaviour, no engine results.
package buffer

/** How buffered records are kept and stored. */
interface BufferPolicy {
    fun getBufferSize(): Long
    fun getStorePeriod(): Long
    fun prepareStorage(size: Long): Boolean
    fun saveAll(list: ArrayList<*>?)
}
