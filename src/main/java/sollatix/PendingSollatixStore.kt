/*
 * Keeps at most one encrypted pending record per user and target in private shared preferences,
 * split across schema, payload and iv keys that share a suffix made from the userHash and
 * targetHash of a SollatixKey. A read goes through buildKey, then wipes the older preference file,
 * then decrypts with KeystoreAesCipher and finally runs parseRecord. Any entry that is partial,
 * cannot be decrypted or names another target is deleted on the way out. The public load and clear
 * calls hold the companion lock, which every instance shares.
 */
package sollatix

import account.storage.KeystoreAesCipher
import android.content.Context
import com.bumptech.glide.c_2
import org.json.JSONObject
import java.security.KeyStore
import java.security.MessageDigest

internal class PendingSollatixStore(context: Context) {
    val pendingPrefs =
        context.applicationContext.getSharedPreferences("qinghuan_pending_sollatix_v2", Context.MODE_PRIVATE)
    val legacyPrefs =
        context.applicationContext.getSharedPreferences("qinghuan_pending_sollatix_v1", Context.MODE_PRIVATE)

    fun loadPending(userId: Long, targetUserId: String): PendingSollatix? = synchronized(lock) {
        val key = buildKey(userId, targetUserId) ?: return null
        // If the older file cannot be wiped, every load returns null, so no record is read while
        // that file may still hold data.
        if (!clearLegacy()) return null
        val purpose = "sollatix"
        val (schema, payload, iv) = runCatching {
            Triple(
                pendingPrefs.getInt(schemaKey(key), 0),
                pendingPrefs.getString(payloadKey(key), null),
                pendingPrefs.getString(ivKey(key), null)
            )
        }.getOrElse {
            removeEntry(key)
            return null
        }
        // Nothing stored for this target.
        if (schema == 0 && payload == null && iv == null) return null
        // A partial entry or an unknown schema number is deleted, so it cannot make every later
        // load fail in the same way.
        if (schema != 1 || payload.isNullOrBlank() || iv.isNullOrBlank()) {
            removeEntry(key)
            return null
        }
        // Failed decryption, a parse error or a targetUserId that differs from the one asked for
        // all remove the entry and return null.
        return runCatching {
            val plaintext = KeystoreAesCipher.decrypt(
                purpose,
                key.userHash,
                associatedData(key),
                payload,
                iv,
                1280
            )
            parseRecord(plaintext)
        }.getOrNull()
            ?.takeIf { record -> record.targetUserId == key.targetUserId }
            ?: run {
                removeEntry(key)
                null
            }
    }

    fun clearPending(userId: Long, targetUserId: String) {
        synchronized(lock) {
            buildKey(userId, targetUserId)?.let(::removeEntry)
        }
    }

    /**
     * Returns true only when no matching key remains and KeystoreAesCipher.deleteKey succeeds, and
     * deleteKey is not called while residual entries exist. A non-positive id returns false and
     * changes nothing.
     */
    fun clearUser(userId: Long): Boolean = synchronized(lock) {
        if (userId <= 0L) return@synchronized false
        val userHash = c_2.s(userId)
        val prefixes = keyPrefixes.map { "${it}${userHash}_" }
        // True when entries of this user could not be removed.
        val hasResidualEntries = pendingPrefs.all.keys
            .filter { key -> prefixes.any(key::contains) }
            .let { sensitiveKeys ->
                if (sensitiveKeys.isEmpty()) return@let false
                // A failed commit counts as residual; after a good commit the key set is read
                // again to confirm the removal.
                if (!pendingPrefs.edit().apply { sensitiveKeys.forEach { key -> remove(key) } }.commit()) return@let true
                pendingPrefs.all.keys.any { key -> prefixes.any(key::contains) }
            }
        (!hasResidualEntries &&
                KeystoreAesCipher.deleteKey("sollatix", userHash))
    }

    fun clearLegacy(): Boolean = synchronized(lock) {
        legacyPrefs.edit().clear().commit() && legacyPrefs.all.isEmpty()
    }

    fun buildKey(userId: Long, targetUserId: String): SollatixKey? {
        // Ids with padding are refused: " 42" trims to "42", differs, and gives null.
        if (userId <= 0L || targetUserId.isEmpty() || targetUserId != targetUserId.trim()) return null
        // The SHA-256 digest is 32 bytes, printed as 64 lowercase hex characters.
        val targetHash = MessageDigest.getInstance("SHA-256")
            .digest("qinghuan-sollatix-target-v1:$targetUserId".toByteArray(Charsets.UTF_8))
            .joinToString("") { byte -> "%02x".format(byte) }
        return SollatixKey(c_2.s(userId), targetUserId, targetHash)
    }

    /** Pending greetings are kept only when the device key store can be opened and v1 is wiped. */
    fun isSecureStorageAvailable(): Boolean =
        runCatching { KeyStore.getInstance("AndroidKeyStore").load(null) }.isSuccess && clearLegacy()

    fun schemaKey(key: SollatixKey): String = "schema_${key.userHash}_${key.targetHash}"
    fun payloadKey(key: SollatixKey): String = "payload_${key.userHash}_${key.targetHash}"
    fun ivKey(key: SollatixKey): String = "iv_${key.userHash}_${key.targetHash}"
    /**
     * Returns true only when the commit succeeded and none of the three keys is still present.
     */
    fun removeEntry(key: SollatixKey): Boolean {
        val didCommit = pendingPrefs.edit()
            .remove(schemaKey(key))
            .remove(payloadKey(key))
            .remove(ivKey(key))
            .commit()
        if (!didCommit) return false
        return listOf(schemaKey(key), payloadKey(key), ivKey(key)).none(pendingPrefs::contains)
    }

    /**
     * Throws unless the text is 1 to 1024 bytes, holds exactly the five required keys, has version
     * 1 and passes SollatixValidator; loadPending turns any throw into deleting the entry.
     */
    fun parseRecord(plaintext: ByteArray): PendingSollatix {
        require(plaintext.size in 1..1024)
        val text = String(plaintext, Charsets.UTF_8)
        val json = JSONObject(text)
        require(json.keys().asSequence().toSet() == requiredKeys)
        require(json.getInt("version") == 1)
        return PendingSollatix(
            requestId = json.getString("requestId"),
            messageHash = json.getString("messageHash"),
            targetUserId = json.getString("targetUserId"),
            restored = json.getBoolean("checked")
        ).also { record -> require(SollatixValidator.isValid(record)) }
    }

    /**
     * Writes the same five keys that parseRecord requires, with restored stored as "checked", so
     * its output passes the key-set check.
     */
    fun serializeRecord(record: PendingSollatix): String =
        JSONObject()
            .put("version", 1)
            .put("requestId", record.requestId)
            .put("checked", record.restored)
            .put("messageHash", record.messageHash)
            .put("targetUserId", record.targetUserId)
            .toString()

    companion object {
        val keyPrefixes = listOf("schema_", "payload_", "iv_")

        val requiredKeys = setOf("version", "requestId", "checked", "messageHash", "targetUserId")

        val lock = Any()

        // Built from the same userHash and targetHash that name the entry's preference keys, and
        // passed to decrypt for that entry.
        fun associatedData(key: SollatixKey): ByteArray =
            "qinghuan|sollatix|1|${key.userHash}|${key.targetHash}"
                .toByteArray(Charsets.UTF_8)
    }
}
