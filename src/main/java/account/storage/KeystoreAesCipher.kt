/*
 * Encrypts and decrypts byte arrays with AES-GCM keys kept in the Android Keystore, one key per
 * purpose and owner hash under the alias from keyAlias. Both directions validate the ids first,
 * fetch or create the key, and bind caller-supplied AAD. Decryption therefore succeeds only with
 * the same key, IV and AAD that were used to encrypt. deleteKey removes the key for a purpose and
 * owner hash.
 */
package account.storage

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

internal object KeystoreAesCipher {
    /**
     * Purpose is 1 to 32 lowercase letters, digits or underscores, and the owner hash is exactly
     * 32 lowercase hex digits; both end up in the key alias.
     */
    private val purposePattern = Regex("[a-z0-9_]{1,32}")
    private val ownerHashPattern = Regex("[0-9a-f]{32}")

    fun encrypt(
        purpose: String,
        ownerHash: String,
        aad: ByteArray,
        clear: ByteArray,
    ): AccountEncryptedEnvelope {
        requireValidIds(purpose, ownerHash)
        require(clear.isNotEmpty())
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // No IV is passed because the key requires randomized encryption, so the provider picks a
        // fresh one, which is read back from cipher.iv.
        cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey(purpose, ownerHash))
        cipher.updateAAD(aad)
        return AccountEncryptedEnvelope(
            payload = Base64.encodeToString(cipher.doFinal(clear), Base64.NO_WRAP),
            initializationVector = Base64.encodeToString(cipher.iv, Base64.NO_WRAP),
        )
    }

    fun decrypt(
        purpose: String,
        ownerHash: String,
        aad: ByteArray,
        payload: String,
        initializationVector: String,
        maximumRawSize: Int,
    ): ByteArray {
        requireValidIds(purpose, ownerHash)
        // 16 is the 128-bit GCM tag appended to the ciphertext, so 17 bytes is the least a
        // one-byte plaintext can produce.
        require(maximumRawSize >= 16 + 1)
        val iv = Base64.decode(initializationVector, Base64.NO_WRAP)
        require(iv.size in 12..32)
        val encrypted = Base64.decode(payload, Base64.NO_WRAP)
        require(encrypted.size in (16 + 1)..maximumRawSize)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // A missing key is created here too, so decrypting after deleteKey fails the tag check in
        // doFinal rather than finding no key.
        cipher.init(
            Cipher.DECRYPT_MODE,
            getOrCreateKey(purpose, ownerHash),
            GCMParameterSpec(128, iv),
        )
        cipher.updateAAD(aad)
        return cipher.doFinal(encrypted)
    }

    fun deleteKey(purpose: String, ownerHash: String): Boolean {
        requireValidIds(purpose, ownerHash)
        return runCatching {
            val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
            val alias = keyAlias(purpose, ownerHash)
            if (keyStore.containsAlias(alias)) keyStore.deleteEntry(alias)
            // Also true when the alias never existed; any keystore exception gives false.
            !keyStore.containsAlias(alias)
        }.getOrDefault(false)
    }

    fun requireValidIds(purpose: String, ownerHash: String) {
        require(purposePattern.matches(purpose))
        require(ownerHashPattern.matches(ownerHash))
    }

    fun keyAlias(purpose: String, ownerHash: String): String =
        "qinghuan_${purpose}_aes_v1_$ownerHash"

    private fun getOrCreateKey(purpose: String, ownerHash: String): SecretKey {
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        val alias = keyAlias(purpose, ownerHash)
        (keyStore.getKey(alias, null) as? SecretKey)?.let { return it }
        val generator = KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES,
            "AndroidKeyStore",
        )
        generator.init(
            KeyGenParameterSpec.Builder(
                alias,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(true)
                .build(),
        )
        return generator.generateKey()
    }
}
