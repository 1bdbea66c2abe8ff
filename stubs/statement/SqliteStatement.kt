// Obfuscated name of the statement that Room's insert adapters bind (R8), with the
// SupportSQLiteStatement-style bindString; hands on to the stand-in in androidx/sqlite.
package statement

interface SqliteStatement : androidx.sqlite.SQLiteStatement {
    fun bindString(index: Int, value: String)
}
