// Stands for obfuscated internals of the AMap location SDK, which no registry serves.
// Written from the calls in app/callback2/CallbackHost.kt only; plain behaviour, no engine results.
package storage

import android.database.sqlite.SQLiteDatabase
import cursor.DbCursor
import org.json.JSONObject

/** A table of records in a database, with its settings. */
class RecordStore(@JvmField val provider: Provider, @JvmField val table: String, @JvmField val tag: String) {
    @JvmField val name: String = table
    @JvmField val settings = Settings(JSONObject())

    class Settings(@JvmField val json: JSONObject)

    class Provider(@JvmField var helper: Helper) {
        fun delete(table: String, where: String?, args: Array<String>?): Int = helper.db.delete(table, where, args)

        fun query(table: String, columns: Array<String>, selection: String?, args: Array<String>?, groupBy: String?, having: String?): DbCursor? =
            DbCursor(helper.db.query(table, columns, selection, args, groupBy, having, null))

        fun reopen() {
            helper = Helper(SQLiteDatabase.openOrCreateDatabase(helper.db.path, null))
        }
    }

    class Helper(@JvmField val db: SQLiteDatabase) {
        fun rawQuery(table: String, sql: String): DbCursor? = DbCursor(db.rawQuery(sql, null))

        fun execSql(sql: String) = db.execSQL(sql)

        fun insertAll(list: ArrayList<*>?, table: String) {
            list?.forEach { db.insert(table, null, it as android.content.ContentValues) }
        }
    }
}
