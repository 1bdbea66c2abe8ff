/*
 * Reports one trimToBudget run: sizes before and after, the budget, and which owners were evicted,
 * protected or uninspectable.
 */
package account.storage

internal data class AccountCacheTrimResult(
    val beforeBytes: Long,
    val afterBytes: Long,
    val budgetBytes: Long,
    val evictedOwnerHashes: List<String>,
    val protectedOwnerHashes: List<String>,
    val inspectionFailedOwnerHashes: List<String>,
    val deletionSucceeded: Boolean,
)
