/*
 * Keys a user's discovery preferences by their derived owner hash.
 */
package sollatix

internal data class OwnerIdentity(
    val ownerHash: String,
)
