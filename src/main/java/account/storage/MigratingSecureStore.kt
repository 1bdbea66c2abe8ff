/*
 * Keeps one encrypted value per positive account id in SharedPreferences, under schema_, payload_
 * and iv_ keys suffixed with the account's owner hash. read decrypts through KeystoreAesCipher.
 * When no entry exists yet, read migrates a value from the legacy preferences by persisting it and
 * then clearing the legacy copy. Unreadable or malformed entries are removed rather than returned.
 * Encoding, decoding, validation and legacy access come from the caller's lambdas, and every
 * public method except keystoreKeyExists runs under one lock shared by all instances.
 */
package account.storage

import android.content.Context
import android.content.SharedPreferences
import com.bumptech.glide.c_2
import java.security.KeyStore

internal class MigratingSecureStore<T : Any>(
    context: Context,
    preferencesName: String,
    legacyPreferencesName: String,
    private val keyPurpose: String,
    private val encode: (T) -> ByteArray,
    private val decode: (ByteArray) -> T,
    private val valid: (T) -> Boolean,
    private val readLegacy: (SharedPreferences, Long) -> T?,
    private val clearLegacy: (SharedPreferences, Long) -> Boolean,
) {
    private val prefs: SharedPreferences
    private val legacyPrefs: SharedPreferences

    init {
        val applicationContext = context.applicationContext
        prefs = applicationContext.getSharedPreferences(preferencesName, Context.MODE_PRIVATE)
        legacyPrefs = applicationContext.getSharedPreferences(legacyPreferencesName, Context.MODE_PRIVATE)
    }

    /**
     * LOCK lives in the companion, so all stores serialize; the nested persist call during
     * migration re-enters the same monitor.
     */
    fun read(accountId: Long): T? = synchronized(LOCK) {
        val ownerHash = toOwnerHash(accountId) ?: return null
        // A key holding the wrong type makes the getters throw, and the entry is then dropped.
        val persisted = runCatching {
            val schema = prefs.getInt("schema_$ownerHash", 0)
            val payload = prefs.getString("payload_$ownerHash", null)
            val iv = prefs.getString("iv_$ownerHash", null)
            Triple(schema, payload, iv)
        }.getOrElse {
            removeEntry(ownerHash)
            return null
        }
        val (schema, payload, iv) = persisted
        val clean = schema == 0 && payload == null && iv == null
        if (clean) return readLegacyEntry(accountId)
        // A partial entry, such as schema 1 without an IV, or any other schema value, is deleted.
        if (schema != 1 || payload.isNullOrBlank() || iv.isNullOrBlank()) {
            removeEntry(ownerHash)
            return null
        }
        // A failed decrypt, decode or validation deletes the stored entry but leaves the Keystore
        // key.
        return runCatching {
            decode(
                KeystoreAesCipher.decrypt(
                    purpose = keyPurpose,
                    ownerHash = ownerHash,
                    aad = aad(ownerHash),
                    payload = payload,
                    initializationVector = iv,
                    maximumRawSize = MAX_ENCRYPTED_BYTES,
                ),
            ).also { require(valid(it)) }
        }.getOrElse {
            removeEntry(ownerHash)
            null
        }
    }

    fun persist(accountId: Long, value: T): Boolean = synchronized(LOCK) {
        if (!valid(value)) return false
        val ownerHash = toOwnerHash(accountId) ?: return false
        val raw = runCatching { encode(value) }.getOrElse { return false }
        // At most 2048 plaintext bytes encrypt to 2064 bytes with the tag, which is within the
        // 2304-byte bound that read checks.
        if (raw.isEmpty() || raw.size > MAX_RAW_BYTES) return false
        val envelope = runCatching {
            KeystoreAesCipher.encrypt(
                purpose = keyPurpose,
                ownerHash = ownerHash,
                aad = aad(ownerHash),
                clear = raw,
            )
        }.getOrElse { return false }
        return prefs.edit()
            .putInt("schema_$ownerHash", 1)
            .putString("payload_$ownerHash", envelope.payload)
            .putString("iv_$ownerHash", envelope.initializationVector)
            .commit()
    }

    // 删除该账号的加密条目并清除旧版数据，两者都成功时返回 true
    fun clearEntry(accountId: Long): Boolean = synchronized(LOCK) {
        val ownerHash = toOwnerHash(accountId) ?: return false
        removeEntry(ownerHash) && clearLegacyEntry(accountId)
    }

    // 同上，并删除对应的 Keystore 密钥
    fun clearAccount(accountId: Long): Boolean = synchronized(LOCK) {
        val ownerHash = toOwnerHash(accountId) ?: return false
        // The key is deleted only after both data removals succeed, since && stops at the first
        // false.
        removeEntry(ownerHash) &&
            clearLegacyEntry(accountId) &&
            KeystoreAesCipher.deleteKey(keyPurpose, ownerHash)
    }

    fun keystoreKeyExists(accountId: Long): Boolean {
        if (accountId <= 0) return false
        val ownerHash = c_2.s(accountId)
        // This runs outside LOCK, and a malformed hash throws here instead of returning false.
        KeystoreAesCipher.requireValidIds(keyPurpose, ownerHash)
        return runCatching {
            val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
            keyStore.containsAlias(KeystoreAesCipher.keyAlias(keyPurpose, ownerHash))
        }.getOrDefault(false)
    }

    private fun readLegacyEntry(accountId: Long): T? {
        val legacy = runCatching { readLegacy(legacyPrefs, accountId) }.getOrNull()
        if (legacy == null || !valid(legacy)) {
            clearLegacyEntry(accountId)
            return null
        }
        // If persisting succeeds but clearing fails, null comes back, yet the next read finds and
        // decrypts the new encrypted entry.
        return if (persist(accountId, legacy) && clearLegacyEntry(accountId)) legacy else null
    }

    private fun clearLegacyEntry(accountId: Long): Boolean =
        runCatching { clearLegacy(legacyPrefs, accountId) }.getOrDefault(false)

    private fun removeEntry(ownerHash: String): Boolean {
        val committed = prefs.edit()
            .remove("schema_$ownerHash")
            .remove("payload_$ownerHash")
            .remove("iv_$ownerHash")
            .commit()
        // Success needs both the commit and a check that none of the three keys remain.
        return committed && listOf("schema_$ownerHash", "payload_$ownerHash", "iv_$ownerHash")
            .all { !prefs.contains(it) }
    }

    /**
     * The AAD binds purpose, schema 1 and owner hash, so a payload moved under another hash fails
     * authentication.
     */
    private fun aad(ownerHash: String): ByteArray =
        "qinghuan|$keyPurpose|1|$ownerHash".toByteArray(Charsets.UTF_8)

    private companion object {
        private val LOCK = Any()
        private const val MAX_RAW_BYTES = 2 * 1024
        private const val MAX_ENCRYPTED_BYTES = 2 * 1024 + 256

        fun toOwnerHash(accountId: Long): String? =
            accountId.takeIf { it > 0 }?.let { c_2.s(it) }
    }
}
