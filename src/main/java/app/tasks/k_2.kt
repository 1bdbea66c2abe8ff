package app.tasks

/**
 * The tables of a cache database whose changes are tracked (R8 name of Room's invalidation
 * tracker). Table names are kept lower-case, as SQLite compares them.
 */
class k_2(
    @JvmField val database: Any,
    @JvmField val shadowTablesMap: Map<String, String>,
    @JvmField val viewTables: Map<String, Set<String>>,
    vararg tableNames: String,
) {
    @JvmField val tableNames: List<String> = tableNames.map { it.lowercase() }

    /** Set once the database has opened its file and attached the tracker to it. */
    @Volatile
    @JvmField var initialized: Boolean = false
}
