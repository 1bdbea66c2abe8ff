/*
 * Records an owner whose purge left some targets failed, listing both the cleared and the failed
 * target names.
 */
package account.storage

internal data class IncompletePurge(
    val ownerHash: String,
    val clearedTargets: Set<String>,
    val failedTargets: Set<String>,
) {
    override fun toString(): String =
        "Incomplete(ownerHash=$ownerHash, clearedTargets=$clearedTargets, failedTargets=$failedTargets)"
}
