// Stands for the connection of the encrypted-database library (SQLCipher) merged into
// app/util3/AppUtils.kt; here a plain Android SQLite database. Only the called member.
package db

import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteStatement

class Database(private val db: SQLiteDatabase) {
    /** A compiled statement; the caller closes it. */
    fun compile(sql: String): SQLiteStatement = db.compileStatement(sql)
}
