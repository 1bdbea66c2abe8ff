/*
 * Keeps a user's pending privacy change across restarts in SharedPreferences. The change moves
 * from a plaintext v1 file into a v2 file, where the JSON is encrypted with KeystoreAesCipher
 * under a per-user key. loadPendingPrivacy validates the v1 entries, writes the encrypted copy
 * through saveEncrypted, and only then removes the v1 entries. parsePendingPrivacy is the strict
 * check for decrypted plaintext. saveEncrypted and discardPendingPrivacy run under the companion
 * lock, which is shared by every instance.
 */
package app.settings

import account.storage.KeystoreAesCipher
import android.content.Context
import android.content.SharedPreferences
import com.bumptech.glide.c_2
import org.json.JSONObject

internal class PendingPrivacyStore(context: Context) {
    private val appContext = context.applicationContext
    val prefsV2: SharedPreferences = appContext.getSharedPreferences("qinghuan_pending_privacy_setting_v2", Context.MODE_PRIVATE)
    private val prefsV1: SharedPreferences = appContext.getSharedPreferences("qinghuan_pending_privacy_setting_v1", Context.MODE_PRIVATE)

    /**
     * Reads the plaintext v1 checkpoint and migrates it into the encrypted v2
     * store. The v1 entries are removed when they are invalid or once the
     * encrypted copy has been written.
     */
    fun loadPendingPrivacy(userId: Long): PendingPrivacySetting? {
        // These defaults are only placeholders; the contains checks below decide whether a v1
        // record exists.
        val requestId = prefsV1.getString(buildKey(userId, REQUEST_KEY), "").orEmpty()
        val hideCity = prefsV1.getBoolean(buildKey(userId, HIDE_CITY_KEY), false)
        val pending = if (
            prefsV1.contains(buildKey(userId, REQUEST_KEY)) &&
            prefsV1.contains(buildKey(userId, HIDE_CITY_KEY)) &&
            PendingPrivacySettingStore.UUID_REGEX.matches(requestId)
        ) PendingPrivacySetting(requestId, hideCity) else null
        // An incomplete record, or one whose request ID fails the UUID pattern, is deleted rather
        // than kept for a later attempt.
        if (pending == null) {
            clearLegacyEntries(userId)
            return null
        }
        val sealed = saveEncrypted(userId, pending)
        // v1 is cleared only after the encrypted write succeeded, so a failed write leaves the
        // plaintext copy for the next call. Even a valid record then yields null.
        if (sealed) clearLegacyEntries(userId)
        return pending.takeIf { sealed }
    }

    /**
     * Returns true only when the commit succeeded and neither key remains afterwards.
     */
    fun clearLegacyEntries(userId: Long): Boolean =
        prefsV1.edit()
            .remove(buildKey(userId, REQUEST_KEY))
            .remove(buildKey(userId, HIDE_CITY_KEY))
            .commit() &&
            listOf(REQUEST_KEY, HIDE_CITY_KEY).all { !prefsV1.contains(buildKey(userId, it)) }

    /**
     * Returns false for a malformed request ID, a user ID of zero or below, an encryption
     * exception, or a failed commit.
     */
    fun saveEncrypted(userId: Long, pending: PendingPrivacySetting) = synchronized(lock) {
        if (!PendingPrivacySettingStore.UUID_REGEX.matches(pending.requestId)) return@synchronized false
        val encodedId = encodeId(userId) ?: return@synchronized false
        val plaintext = JSONObject()
            .put("version", 1)
            .put("requestId", pending.requestId)
            .put("hideCity", pending.hideCity)
            .toString()
            .toByteArray(Charsets.UTF_8)
        val encrypted = runCatching {
            KeystoreAesCipher.encrypt(
                "privacy_setting",
                encodedId,
                "qinghuan|privacy_setting|1|$encodedId".toByteArray(Charsets.UTF_8),
                plaintext
            )
        }.getOrNull() ?: return@synchronized false
        // Schema, payload and IV are written in one commit, all keyed by the encoded ID.
        prefsV2.edit()
            .putInt("schema_$encodedId", 1)
            .putString("payload_$encodedId", encrypted.payload)
            .putString("iv_$encodedId", encrypted.initializationVector)
            .commit()
    }

    /**
     * Succeeds only when the commit works and all three keys are gone afterwards.
     */
    fun clearEncryptedEntries(encodedId: String): Boolean =
        prefsV2.edit()
            .remove("schema_$encodedId")
            .remove("payload_$encodedId")
            .remove("iv_$encodedId")
            .commit() &&
            listOf("schema_$encodedId", "payload_$encodedId", "iv_$encodedId")
                .all { !prefsV2.contains(it) }

    /**
     * Removes the encrypted and the legacy entries, then deletes the
     * account's keystore key; stops at the first step that fails.
     */
    fun discardPendingPrivacy(userId: Long) = synchronized(lock) {
        val encodedId = encodeId(userId) ?: return@synchronized false
        // The && chain deletes the keystore key only after both preference sets are gone, so a
        // failed removal leaves the key in place.
        clearEncryptedEntries(encodedId) &&
            clearLegacyEntries(userId) &&
            KeystoreAesCipher.deleteKey("privacy_setting", encodedId)
    }

    companion object {
        /**
         * Shared by every instance, so saves and discards made through different store objects are
         * serialized.
         */
        val lock = Any()
        private val ALLOWED_KEYS = setOf("version", "requestId", "hideCity")

        /**
         * For example, user 42 and field hide_city give 42_hide_city.
         */
        fun buildKey(userId: Long, field: String) = "${userId}_$field"
        /**
         * Zero and negative IDs give null, which saveEncrypted and discardPendingPrivacy turn into
         * false.
         */
        fun encodeId(userId: Long): String? = userId.takeIf { it > 0L }?.let {
            c_2.s(it)
        }

        fun parsePendingPrivacy(plaintext: ByteArray): PendingPrivacySetting {
            // Empty input and anything above 1024 bytes is rejected before parsing; each require
            // throws IllegalArgumentException.
            require(plaintext.size in 1..1024)
            val json = JSONObject(String(plaintext, Charsets.UTF_8))
            // The key set must be exactly these three, so an extra or missing field fails.
            require(json.keys().asSequence().toSet() == ALLOWED_KEYS)
            require(json.getInt("version") == 1)
            // The request ID must match the same pattern that saving enforces.
            return PendingPrivacySetting(
                requestId = json.getString("requestId"),
                hideCity = json.getBoolean("hideCity")
            ).also { require(PendingPrivacySettingStore.UUID_REGEX.matches(it.requestId)) }
        }

        private const val REQUEST_KEY = "request"
        private const val HIDE_CITY_KEY = "hide_city"
    }
}
