// Obfuscated name of androidx.sqlite's SQLiteStatement (R8): hands on to the stand-in in androidx/sqlite.
package sqldriver

interface SqliteStatement : androidx.sqlite.SQLiteStatement
