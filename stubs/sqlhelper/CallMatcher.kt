// Obfuscated name of Room's SQLiteConnectionUtil (R8): rows changed by the last statement.
package sqlhelper

import androidx.sqlite.SQLiteConnection

object CallMatcher {
    @JvmStatic
    fun changeCount(connection: SQLiteConnection): Int =
        connection.prepare("SELECT changes()").use { statement ->
            statement.step()
            statement.getLong(0).toInt()
        }
}
