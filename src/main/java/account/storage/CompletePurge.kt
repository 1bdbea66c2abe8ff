/*
 * Records an owner whose purge cleared every target, keeping targets in insertion order.
 */
package account.storage

internal data class CompletePurge(
    val ownerHash: String,
    val clearedTargets: LinkedHashSet<String>,
)
