// Stands for obfuscated internals of the AMap location SDK, which no registry serves.
// Written from the calls in app/dispatch/DispatchHolder.kt only; plain behaviour, no engine results.
package cursor

import android.database.Cursor
import java.io.Closeable

/** A query result over an Android cursor. */
class DbCursor(private val cursor: Cursor) : Closeable {
    fun moveToFirst(): Boolean = cursor.moveToFirst()
    fun getLong(index: Int): Long = cursor.getLong(index)
    fun getInt(index: Int): Int = cursor.getInt(index)
    fun getColumnIndex(name: String): Int = cursor.getColumnIndex(name)
    override fun close() = cursor.close()
}
