// Stands for obfuscated internals of the AMap location SDK, which no registry serves.
// Written from the calls in app/dispatch/DispatchHolder.kt only; plain behaviour, no engine results.
package storage

import android.content.ContentValues

/** Column values of a row (value first, then column name). */
class RowValues {
    @JvmField val values = ContentValues()

    fun putLong(value: Long, key: String) = values.put(key, value)

    fun putInt(value: Int, key: String) = values.put(key, value)
}
