/*
 * Pairs a Base64 AES-GCM ciphertext with the Base64 IV needed to decrypt it.
 */
package account.storage

internal data class AccountEncryptedEnvelope(
    val payload: String,
    val initializationVector: String,
)
