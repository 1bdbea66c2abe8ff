/*
 * Holds the mirrored blacklist as a set of user ids plus a synced flag.
 */
package app.settings

data class BlacklistMirrorState(
    val synced: Boolean = false,
    val userIds: Set<String> = emptySet()
)
