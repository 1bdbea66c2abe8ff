// Obfuscated name of androidx.sqlite's SQLiteConnection (R8): hands on to the stand-in in androidx/sqlite.
package sqldriver

interface SqlConnection : androidx.sqlite.SQLiteConnection {
    override fun prepare(sql: String): SqliteStatement
}
