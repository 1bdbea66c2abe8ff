/*
 * Wraps an owner hash and overrides its printed form.
 */
package sollatix

internal data class OwnerHandle(
    val ownerHash: String,
) {
    override fun toString(): String = "OwnerIdentity(ownerHash=$ownerHash)"
}
