/*
 * Outcome passed to the restore-all and retry callbacks; unset fields take defaults.
 */
package app.feed

data class DynamicDismissOutcome(
    val dismissedCount: Int,
    val forumId: String? = null,
    val dismissed: Boolean? = null,
    val restoredCount: Int = 0
)
