package account.storage

/**
 * ownerUserId is nullable, so a result may carry no owner.
 */
internal data class Incomplete(
    val ownerUserId: Long?,
    val failedTargets: Set<String>,
) : UserPurgeResult
