// Obfuscated name of Room's SQLiteStatementUtil (R8): the index of a result column by name, as sqlhelper.ViewFinder.
package dbutil

import androidx.sqlite.SQLiteStatement

object StatementUtil {
    @JvmStatic
    fun columnIndex(statement: SQLiteStatement, name: String): Int = sqlhelper.ViewFinder.columnIndex(statement, name)
}
