// Stands for obfuscated internals of the AMap location SDK, which no registry serves.
// Written from the calls in app/dispatch/DispatchHolder.kt only; plain behaviour, no engine results.
package buffers

/** A fixed-capacity buffer; holds its capacity. */
class RingBuffer(@JvmField val capacity: Int)
