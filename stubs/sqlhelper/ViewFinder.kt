// Obfuscated name of Room's SQLiteStatementUtil (R8): the index of a result column by name.
package sqlhelper

import androidx.sqlite.SQLiteStatement

object ViewFinder {
    @JvmStatic
    fun columnIndex(statement: SQLiteStatement, name: String): Int {
        for (index in 0 until statement.getColumnCount()) {
            if (statement.getColumnName(index) == name) return index
        }
        throw IllegalArgumentException("Column '$name' does not exist.")
    }
}
