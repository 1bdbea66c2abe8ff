package shared

/** Lazy values of the main screen that need no owner; kind 2: whether the QA route is enabled. */
class SharedFactory(private val kind: Int) : () -> Any {
    override fun invoke(): Any = when (kind) {
        // The QA route exists only in QA builds; this build has none.
        else -> false
    }
}
