/*
 * A PurgeOutcome naming failed targets for a user whose id may be null.
 */
package account.storage

internal data class IncompleteUserPurge(
    val ownerUserId: Long?,
    val failedTargets: Set<String>,
) : PurgeOutcome
