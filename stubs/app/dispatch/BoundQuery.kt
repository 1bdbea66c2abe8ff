// Stands for an obfuscated library-internal type that R8 merged into app/dispatch/DispatchHolder.kt
// (the real one is not public in the library on the class path). Written from the calls there only.
package app.dispatch

/** A query with its bindings by index (slot 0 unused): type, then the value array of that type. */
class BoundQuery(@JvmField val sql: String, capacity: Int) {
    @JvmField val bindingTypes = IntArray(capacity + 1)
    @JvmField val longBindings = LongArray(capacity + 1)
    @JvmField val doubleBindings = DoubleArray(capacity + 1)
    @JvmField val stringBindings = arrayOfNulls<String>(capacity + 1)
    @JvmField val blobBindings = arrayOfNulls<ByteArray>(capacity + 1)
}
