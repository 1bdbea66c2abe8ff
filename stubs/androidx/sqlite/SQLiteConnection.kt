// Stand-in for androidx.sqlite's driver API (sqlite 2.5, used by Room 2.7), which is not served here:
// only the members the chat cache calls.
package androidx.sqlite

/** An open database connection that prepares statements. */
interface SQLiteConnection : AutoCloseable {
    fun prepare(sql: String): SQLiteStatement

    override fun close()
}

/** A prepared statement; indexes of bound arguments start at 1, result columns at 0. */
interface SQLiteStatement : AutoCloseable {
    fun bindBlob(index: Int, value: ByteArray)

    fun bindDouble(index: Int, value: Double)

    fun bindLong(index: Int, value: Long)

    fun bindText(index: Int, value: String)

    fun bindNull(index: Int)

    fun getBlob(index: Int): ByteArray

    fun getDouble(index: Int): Double

    fun getLong(index: Int): Long

    fun getText(index: Int): String

    fun isNull(index: Int): Boolean

    fun getColumnCount(): Int

    fun getColumnName(index: Int): String

    /** Runs the statement or moves to its next row; false when there is no (further) row. */
    fun step(): Boolean

    fun reset()

    fun clearBindings()

    override fun close()
}

/** Runs one statement that returns no rows. */
fun SQLiteConnection.execSQL(sql: String) {
    prepare(sql).use { it.step() }
}
