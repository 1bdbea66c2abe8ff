/*
 * Keeps one random 32-byte cache key per owner on disk, wrapped by an AES-GCM key held in the
 * Android keystore under a fixed alias. loadOrCreateKey unwraps an existing key file, or
 * generates, wraps and writes a new one. deriveDigest turns that key into a salted SHA-256 value
 * and wipes the raw copy. deleteKeyFiles removes the owner's key file and any leftover temporary
 * file. The key files and the keystore key are created on first use, so no setup call is needed.
 */
package chat.cache

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileOutputStream
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

internal class ChatCacheKeys(private val context: Context) {
    fun loadOrCreateKey(ownerHash: String): ByteArray {
        val file = keyFile(ownerHash)
        // Once a key file exists, any read or unwrap failure is rethrown as IllegalStateException
        // instead of making a new key, so a damaged file or a lost keystore entry leaves the
        // owner's key unavailable rather than replaced.
        if (file.exists()) {
            return runCatching { readKeyFile(file) }
                .getOrElse { throw IllegalStateException("Unable to unlock local chat cache", it) }
        }

        val raw = ByteArray(KEY_SIZE_BYTES).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, getOrCreateWrapKey())
        // The keystore key requires randomized encryption, so the cipher picks the IV itself, and
        // it must be read back after init to be stored beside the payload.
        val iv = cipher.iv
        val encrypted = cipher.doFinal(raw)
        file.parentFile?.mkdirs()
        // Because the key is written to a .part file and then renamed, the .key file only appears
        // once it is complete; a .part file left by an interrupted write is truncated and
        // rewritten on the next attempt.
        val temp = File(file.parentFile, "${file.name}.part")
        DataOutputStream(BufferedOutputStream(FileOutputStream(temp))).use {
            it.writeInt(KEY_FILE_VERSION)
            it.writeInt(iv.size)
            it.write(iv)
            it.writeInt(encrypted.size)
            it.write(encrypted)
            it.flush()
        }
        if (!temp.renameTo(file)) {
            throw IllegalStateException("Unable to persist local cache key")
        }
        return raw
    }

    fun deleteKeyFiles(ownerHash: String): Boolean {
        val file = keyFile(ownerHash)
        // Every file gets its delete attempt before the results are combined
        return listOf(file, File(file.parentFile, "${file.name}.part"))
            .map { !it.exists() || it.delete() }
            .all { it }
    }

    private fun keyFile(ownerHash: String): File {
        // The file lives under noBackupFilesDir, which Android leaves out of automatic backups,
        // and the owner hash is used verbatim as the file name.
        return File(context.noBackupFilesDir, "chat-cache-keys/$ownerHash.key")
    }

    fun deriveDigest(ownerHash: String): ByteArray {
        val raw = loadOrCreateKey(ownerHash)
        try {
            return MessageDigest.getInstance("SHA-256").digest(salt + raw)
        } finally {
            // Wipe the raw key once the digest has been taken
            raw.fill(0)
        }
    }

    companion object {
        private const val KEY_WRAP_ALIAS = "qinghuan_chat_cache_wrap_aes_v1"
        private const val TRANSFORMATION = "AES/GCM/NoPadding"
        private const val KEY_SIZE_BYTES = 32
        private const val KEY_FILE_VERSION = 1
        private val salt = "exampleapp-media-aes-v1".toByteArray(Charsets.UTF_8)

        private fun readKeyFile(file: File): ByteArray {
            DataInputStream(BufferedInputStream(file.inputStream())).use { input ->
                require(input.readInt() == KEY_FILE_VERSION) { "Unsupported key format" }
                val ivSize = input.readInt()
                require(ivSize in 12..32) { "Invalid IV" }
                val iv = ByteArray(ivSize).also { input.readFully(it) }
                val payloadSize = input.readInt()
                // A 32-byte key sealed with a 128-bit GCM tag is 48 bytes, which falls inside
                // 32..256; sizes outside these bounds are rejected before any buffer is allocated.
                require(payloadSize in 32..256) { "Invalid key payload" }
                val payload = ByteArray(payloadSize).also { input.readFully(it) }
                val cipher = Cipher.getInstance(TRANSFORMATION)
                cipher.init(Cipher.DECRYPT_MODE, getOrCreateWrapKey(), GCMParameterSpec(128, iv))
                val raw = cipher.doFinal(payload)
                // GCM checks the tag in doFinal, so a tampered payload throws there; this line
                // then rejects a payload that authenticates but has the wrong length.
                require(raw.size == KEY_SIZE_BYTES) { "Invalid passphrase" }
                return raw
            }
        }

        private fun getOrCreateWrapKey(): SecretKey {
            val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
            // The alias is looked up on every call, and a key restricted to GCM without padding is
            // generated only when no secret key is found there.
            val existing = store.getKey(KEY_WRAP_ALIAS, null) as? SecretKey
            if (existing != null) return existing
            val generator = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES,
                "AndroidKeyStore",
            )
            generator.init(
                KeyGenParameterSpec.Builder(
                    KEY_WRAP_ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
                )
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setRandomizedEncryptionRequired(true)
                    .build()
            )
            return generator.generateKey()
        }
    }
}
