// Obfuscated name of androidx.sqlite's SQLiteConnection (R8): the same type as the stand-in in androidx/sqlite.
package sqlite

typealias SqlConnection = androidx.sqlite.SQLiteConnection
