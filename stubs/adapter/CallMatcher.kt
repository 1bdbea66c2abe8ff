// Obfuscated name of Room's EntityInsertAdapter (R8): prepares the adapter's INSERT, binds one
// entity and runs it.
package adapter

import androidx.sqlite.SQLiteConnection
import statement.SqliteStatement

abstract class CallMatcher {
    abstract fun createQuery(): String

    abstract fun bind(statement: SqliteStatement, entity: Any?)

    fun insert(connection: SQLiteConnection, entity: Any?) {
        val statement = connection.prepare(createQuery()) as SqliteStatement
        statement.use {
            bind(it, entity)
            it.step()
        }
    }
}
