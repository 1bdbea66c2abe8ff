// Stand-in for androidx.sqlite's framework driver connection (sqlite-framework 2.5, not served here):
// a SQLiteConnection over the host's android.database.sqlite.SQLiteDatabase.
package androidx.sqlite.driver

import android.database.Cursor
import android.database.sqlite.SQLiteCursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteProgram
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

/**
 * Wraps a framework SQLiteDatabase in the driver interfaces. Each prepared statement stores its
 * bound values and applies them only on its first step: through a cursor for text that returns
 * rows, otherwise through one compiled statement.
 */
class AndroidSQLiteConnection(val db: SQLiteDatabase) : SQLiteConnection, sqldriver.SqlConnection {
    override fun prepare(sql: String): AndroidSQLiteStatement = AndroidSQLiteStatement(db, sql)

    override fun close() = db.close()
}

/**
 * Statements that return rows (SELECT, PRAGMA, WITH) run as a cursor on the first step; any other
 * statement runs once on the first step.
 */
class AndroidSQLiteStatement(private val db: SQLiteDatabase, private val sql: String) :
    SQLiteStatement, sqldriver.SqliteStatement, sqlite.SqliteStatement, statement.SqliteStatement {
    private val bindings = HashMap<Int, Any?>()
    private var cursor: Cursor? = null
    private var done = false
    private val returnsRows: Boolean = sql.trimStart().let { text ->
        listOf("SELECT", "PRAGMA", "WITH").any { text.startsWith(it, ignoreCase = true) }
    }

    override fun bindBlob(index: Int, value: ByteArray) { bindings[index] = value }

    override fun bindDouble(index: Int, value: Double) { bindings[index] = value }

    override fun bindLong(index: Int, value: Long) { bindings[index] = value }

    override fun bindText(index: Int, value: String) { bindings[index] = value }

    override fun bindString(index: Int, value: String) = bindText(index, value)

    override fun bindNull(index: Int) { bindings[index] = null }

    private fun bindTo(program: SQLiteProgram) {
        for ((index, value) in bindings) {
            when (value) {
                null -> program.bindNull(index)
                is Long -> program.bindLong(index, value)
                is Double -> program.bindDouble(index, value)
                is ByteArray -> program.bindBlob(index, value)
                else -> program.bindString(index, value.toString())
            }
        }
    }

    private fun row(): Cursor = checkNotNull(cursor) { "No row: step() first" }

    override fun getBlob(index: Int): ByteArray = row().getBlob(index)

    override fun getDouble(index: Int): Double = row().getDouble(index)

    override fun getLong(index: Int): Long = row().getLong(index)

    override fun getText(index: Int): String = row().getString(index)

    override fun isNull(index: Int): Boolean = row().isNull(index)

    override fun getColumnCount(): Int = openCursor().columnCount

    override fun getColumnName(index: Int): String = openCursor().getColumnName(index)

    private fun openCursor(): Cursor {
        cursor?.let { return it }
        val opened = db.rawQueryWithFactory(
            { _, driver, editTable, query ->
                bindTo(query)
                SQLiteCursor(driver, editTable, query)
            },
            sql,
            null,
            null,
        )
        cursor = opened
        return opened
    }

    override fun step(): Boolean {
        if (returnsRows) return openCursor().moveToNext()
        if (done) return false
        done = true
        db.compileStatement(sql).use { statement ->
            bindTo(statement)
            statement.execute()
        }
        return false
    }

    override fun reset() {
        cursor?.close()
        cursor = null
        done = false
    }

    override fun clearBindings() = bindings.clear()

    /**
     * Unlike the library statement, closing does not mark it closed. A later step of a row query
     * opens a fresh cursor instead of throwing.
     */
    override fun close() {
        cursor?.close()
        cursor = null
    }
}
