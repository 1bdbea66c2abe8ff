// Stand-in for Room's TableInfo (room-runtime 2.7 is not served here): a table's columns, foreign
// keys and indices, as declared or as read back from SQLite's PRAGMAs, compared by equals.
package androidx.room.util

import androidx.sqlite.SQLiteConnection

class TableInfo(
    val name: String,
    val columns: Map<String, Column>,
    val foreignKeys: Set<Any>,
    val indices: Set<Index>?,
) {
    class Column(
        val name: String,
        val type: String?,
        val notNull: Boolean,
        val primaryKeyPosition: Int,
        val defaultValue: String?,
        val createdFrom: Int,
    ) {
        /** SQLite's type affinity of the declared type. */
        val affinity: String = affinityOf(type)

        override fun equals(other: Any?): Boolean =
            other is Column && name == other.name && notNull == other.notNull &&
                primaryKeyPosition == other.primaryKeyPosition && affinity == other.affinity

        override fun hashCode(): Int = listOf(name, affinity, notNull, primaryKeyPosition).hashCode()

        override fun toString(): String =
            "Column{name='$name', type='$type', affinity='$affinity', notNull=$notNull, " +
                "primaryKeyPosition=$primaryKeyPosition, defaultValue='$defaultValue'}"
    }

    data class Index(
        val name: String,
        val unique: Boolean,
        val columns: List<String>,
        val orders: List<String>,
    )

    override fun equals(other: Any?): Boolean =
        other is TableInfo && name == other.name && columns == other.columns &&
            foreignKeys == other.foreignKeys &&
            (indices == null || other.indices == null || indices == other.indices)

    override fun hashCode(): Int = listOf(name, columns, foreignKeys).hashCode()

    override fun toString(): String =
        "TableInfo{name='$name', columns=$columns, foreignKeys=$foreignKeys, indices=$indices}"

    companion object {
        private fun affinityOf(type: String?): String {
            val upper = type?.uppercase() ?: return "BLOB"
            return when {
                "INT" in upper -> "INTEGER"
                "CHAR" in upper || "CLOB" in upper || "TEXT" in upper -> "TEXT"
                "BLOB" in upper || upper.isEmpty() -> "BLOB"
                "REAL" in upper || "FLOA" in upper || "DOUB" in upper -> "REAL"
                else -> "NUMERIC"
            }
        }

        /** Reads the table's layout from the database; only indices Room creates ("index_"). */
        @JvmStatic
        fun read(connection: SQLiteConnection, tableName: String): TableInfo {
            val columns = LinkedHashMap<String, Column>()
            connection.prepare("PRAGMA table_info(`$tableName`)").use { statement ->
                while (statement.step()) {
                    val name = statement.getText(1)
                    columns[name] = Column(
                        name,
                        if (statement.isNull(2)) null else statement.getText(2),
                        statement.getLong(3) != 0L,
                        statement.getLong(5).toInt(),
                        if (statement.isNull(4)) null else statement.getText(4),
                        2,
                    )
                }
            }
            val indexNames = ArrayList<Pair<String, Boolean>>()
            connection.prepare("PRAGMA index_list(`$tableName`)").use { statement ->
                while (statement.step()) {
                    val name = statement.getText(1)
                    if (name.startsWith("index_")) indexNames += name to (statement.getLong(2) != 0L)
                }
            }
            val indices = indexNames.mapTo(LinkedHashSet()) { (indexName, unique) ->
                val keyColumns = ArrayList<Pair<Int, Pair<String, String>>>()
                connection.prepare("PRAGMA index_xinfo(`$indexName`)").use { statement ->
                    while (statement.step()) {
                        if (statement.getLong(5) == 0L || statement.isNull(2)) continue
                        val order = if (statement.getLong(3) != 0L) "DESC" else "ASC"
                        keyColumns += statement.getLong(0).toInt() to (statement.getText(2) to order)
                    }
                }
                keyColumns.sortBy { it.first }
                Index(indexName, unique, keyColumns.map { it.second.first }, keyColumns.map { it.second.second })
            }
            return TableInfo(tableName, columns, emptySet(), indices)
        }
    }
}
