// Stands for obfuscated internals of the AMap location SDK, which no registry serves.
// Written from the calls in app/dispatch/DispatchHolder.kt only; plain behaviour, no engine results.
package tunnel

import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.database.DatabaseUtils
import cursor.DbCursor
import storage.RowValues
import storage.StorageException

/** A count table in a SQLite database: its provider, name, JSON config and pending counts. */
class NewCountTunnel(@JvmField val dbProvider: DbProvider, @JvmField val tableName: String) {
    class Config {
        @JvmField var json: Any? = org.json.JSONObject()
    }

    /** Table operations; failures of the database come out as StorageException. */
    class Database(private val db: SQLiteDatabase) {
        fun count(table: String): Long = wrap { DatabaseUtils.queryNumEntries(db, table) }

        fun update(table: String, values: RowValues, where: String?, args: Array<String>?): Int =
            wrap { db.update(table, values.values, where, args) }

        fun insert(table: String, values: RowValues): Long = wrap { db.insert(table, null, values.values) }

        private fun <T> wrap(block: () -> T): T = try {
            block()
        } catch (e: SQLiteException) {
            throw StorageException(e.message, e)
        }
    }

    /** Opens the database through [open]; recover reopens it. */
    class DbProvider(private val open: () -> SQLiteDatabase) {
        private var db: SQLiteDatabase = open()
        var database: Database = Database(db)
            private set

        fun recover() {
            runCatching { db.close() }
            db = open()
            database = Database(db)
        }

        fun delete(table: String, where: String?, args: Array<String>?): Int = db.delete(table, where, args)

        fun query(table: String, columns: Array<String>, selection: String?, args: Array<String>?, orderBy: String?, limit: String?): DbCursor? =
            DbCursor(db.query(table, columns, selection, args, null, null, orderBy, limit))
    }

    @JvmField val config = Config()
    @JvmField var uploadedMaxId: Long = 0L
    @JvmField val pendingCounts = LinkedHashMap<Int, Int>()
}
