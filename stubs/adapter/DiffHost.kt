// Stands for obfuscated internals of the AMap location SDK, which no registry serves.
// Written from the calls in app/callback2/CallbackHost.kt only; plain behaviour, no engine results.
package adapter

/** Holds the adapter that list changes are forwarded to. */
class DiffHost(@JvmField val adapter: Adapter) {
    interface Adapter {
        fun notifyInserted(position: Int, count: Int)
        fun notifyRemoved(position: Int, count: Int)
        fun notifyMoved(fromPosition: Int, toPosition: Int)
        fun notifyChanged(position: Int, count: Int)
    }
}
