package lists

/** Recent search queries: trimmed, non-blank, each at most 40 characters, no repeats, at most 10. */
object ListUtils {
    private const val MAX_QUERIES = 10
    private const val MAX_QUERY_LENGTH = 40

    @JvmStatic
    fun sanitize(values: List<String>): List<String> =
        values.map { it.trim().take(MAX_QUERY_LENGTH) }
            .filter { it.isNotEmpty() }
            .distinct()
            .take(MAX_QUERIES)

    /** Puts value first, dropping an earlier copy of it. */
    @JvmStatic
    fun mergeRecent(value: String, current: List<String>): List<String> = sanitize(listOf(value) + current)
}
