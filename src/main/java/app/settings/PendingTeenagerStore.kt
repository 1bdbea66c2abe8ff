/*
 * Keeps one pending teenager-mode change per account under a key derived from the positive id.
 * savePending writes it as small versioned JSON, encrypted with its IV, into the v2 preferences,
 * and parsePending checks that same JSON shape. loadPending moves complete plain v1 records into
 * v2. The save and the full clear in isEnabledFor share the companion lock.
 */
package app.settings

import account.storage.KeystoreAesCipher
import android.content.Context
import com.bumptech.glide.c_2
import org.json.JSONObject

/**
 * Stores a pending teenager-mode change per account, encrypted in the v2 preferences;
 * plain records left in the v1 preferences are migrated when loaded.
 * It never stores PIN or device credential material.
 */
class PendingTeenagerStore(context: Context) {
    /**
     * Encrypted records use three keys per account, schema_, payload_ and iv_, each followed by
     * the hashed id.
     */
    val pendingPrefsV2 = context.applicationContext.getSharedPreferences(
        "qinghuan_pending_teenager_mode_v2",
        Context.MODE_PRIVATE,
    )
    private val pendingPrefsV1 = context.applicationContext.getSharedPreferences(
        "qinghuan_pending_teenager_mode_v1",
        Context.MODE_PRIVATE,
    )

    /**
     * For id 42 and suffix request the key is 42_request, the layout of the v1 entries.
     */
    fun cacheKey(id: Long, suffix: String): String = "${id}_$suffix"

    // Account key for a positive id; ids that are not positive have none.
    fun Long.toIdString(): String? = takeIf { it > 0L }?.let { c_2.s(it) }

    /**
     * Returns true only if the commit succeeded and a re-read finds neither v1 key, so an account
     * with no record also counts as cleared.
     */
    fun clearLegacy(id: Long): Boolean {
        val committed = pendingPrefsV1.edit()
            .remove(cacheKey(id, "request"))
            .remove(cacheKey(id, "enabled"))
            .commit()
        return committed &&
            listOf("request", "enabled").none { suffix ->
                pendingPrefsV1.contains(cacheKey(id, suffix))
            }
    }

    /**
     * Removes the v2 record, then the v1 entries, then the keystore key, and stops at the first
     * step that fails. An id that is not positive returns false at once.
     */
    fun isEnabledFor(id: Long): Boolean {
        synchronized(LOCK) {
            val hashedId = id.toIdString() ?: return false
            if (!clearRecord(hashedId) || !clearLegacy(id)) {
                return false
            }
            return KeystoreAesCipher.deleteKey("teenager_mode", hashedId)
        }
    }

    fun savePending(
        id: Long,
        pending: PendingTeenagerModeMutation,
    ): Boolean {
        synchronized(LOCK) {
            if (!pending.requestId.matches(RequestIdPattern)) return false
            val hashedId = id.toIdString() ?: return false
            val payload = JSONObject()
                .put("version", 1)
                .put("requestId", pending.requestId)
                .put("enabled", pending.enabled)
                .toString()
                .toByteArray(Charsets.UTF_8)
            // Keeps the plaintext within the same 1 to 1024 byte range that parsePending requires.
            if (payload.size !in 1..1024) return false
            val associatedData =
                "qinghuan|teenager_mode|1|$hashedId".toByteArray(Charsets.UTF_8)
            // Any exception from encryption returns false before any edit, so an earlier v2 record
            // stays as it was.
            val encrypted = runCatching {
                KeystoreAesCipher.encrypt(
                    purpose = "teenager_mode",
                    ownerHash = hashedId,
                    aad = associatedData,
                    clear = payload,
                )
            }.getOrElse { return false }
            return pendingPrefsV2.edit()
                .putInt("schema_$hashedId", 1)
                .putString("payload_$hashedId", encrypted.payload)
                .putString("iv_$hashedId", encrypted.initializationVector)
                .commit()
        }
    }

    fun loadPending(id: Long): PendingTeenagerModeMutation? {
        val requestKey = cacheKey(id, "request")
        val enabledKey = cacheKey(id, "enabled")
        val requestId = pendingPrefsV1.getString(requestKey, "").orEmpty()
        val enabled = pendingPrefsV1.getBoolean(enabledKey, false)
        val hasRequest = pendingPrefsV1.contains(requestKey)
        val hasEnabled = pendingPrefsV1.contains(enabledKey)
        // A v1 record is used only when both keys exist and the request id matches the pattern, so
        // a stored request with no enabled key gives null.
        val pending = PendingTeenagerModeMutation(requestId = requestId, enabled = enabled)
            .takeIf { hasRequest && hasEnabled && requestId.matches(RequestIdPattern) }
        // Bad or partial v1 data is dropped. A valid record is cleared only after the v2 save
        // succeeds, so a failed save keeps it for a later load and returns null.
        return if (pending == null) {
            clearLegacy(id)
            null
        } else if (savePending(id, pending)) {
            clearLegacy(id)
            pending
        } else {
            null
        }
    }

    fun clearRecord(hashedId: String): Boolean {
        val committed = pendingPrefsV2.edit()
            .remove("schema_$hashedId")
            .remove("payload_$hashedId")
            .remove("iv_$hashedId")
            .commit()
        return committed &&
            listOf(
                "schema_$hashedId",
                "payload_$hashedId",
                "iv_$hashedId",
            ).none { key ->
                pendingPrefsV2.contains(key)
            }
    }

    fun parsePending(payload: ByteArray): PendingTeenagerModeMutation {
        require(payload.size in 1..1024)
        val json = JSONObject(String(payload, Charsets.UTF_8))
        // The key set must equal REQUIRED_KEYS exactly, so extra or missing fields are rejected.
        // Each failed require throws IllegalArgumentException.
        require(json.keys().asSequence().toSet() == REQUIRED_KEYS)
        require(json.getInt("version") == 1)
        val requestId = json.getString("requestId")
        return PendingTeenagerModeMutation(
            requestId = requestId,
            enabled = json.getBoolean("enabled"),
        ).also { require(it.requestId.matches(RequestIdPattern)) }
    }

    companion object {
        val REQUIRED_KEYS = setOf("version", "requestId", "enabled")
        val LOCK = Any()
    }
}
