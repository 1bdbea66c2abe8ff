/*
 * Stores at most one pending session-revoke request per user: encrypted under a positive record id
 * in one preferences file, and as plain per-user keys in a legacy file. loadPending moves a valid
 * legacy entry through savePending and deletes the plain keys only afterwards. revokeSession
 * removes both copies and the cipher key. savePending and revokeSession share the companion LOCK,
 * which is common to all instances in the process.
 */
package app.settings

import account.storage.KeystoreAesCipher
import android.content.Context
import android.content.SharedPreferences
import com.bumptech.glide.c_2
import java.nio.charset.StandardCharsets
import org.json.JSONObject

class PendingRevokeStore(context: Context) {
    val preferences: SharedPreferences = context.applicationContext
        .getSharedPreferences(PREF_NAME_V2, Context.MODE_PRIVATE)
    val legacyPreferences: SharedPreferences = context.applicationContext
        .getSharedPreferences(PREF_NAME_LEGACY, Context.MODE_PRIVATE)

    // Moves a legacy plain entry into encrypted storage and removes the legacy copy.
    fun loadPending(userId: Long): PendingSessionRevoke? {
        // Missing keys read as empty strings or false here; the contains checks below tell a
        // missing key apart from a stored default value.
        val requestId = legacyPreferences.getString(key(userId, "request"), "").orEmpty()
        val sessionId = legacyPreferences.getString(key(userId, "session"), "").orEmpty()
        val expectedCurrent = legacyPreferences.getBoolean(key(userId, "current"), false)
        val candidate = PendingSessionRevoke(
            requestId = requestId,
            sessionId = sessionId,
            expectedCurrent = expectedCurrent
        )
        val valid = legacyPreferences.contains(key(userId, "request")) &&
            legacyPreferences.contains(key(userId, "session")) &&
            legacyPreferences.contains(key(userId, "current")) &&
            DeviceSessionPatterns.isValid(candidate)
        // Partial or rejected legacy entries are deleted so they are not read again; this also
        // runs when no legacy keys exist at all.
        if (!valid) {
            removePendingEntries(userId)
            return null
        }
        // The plain keys are removed only after the encrypted write commits; if that write fails
        // they stay, and the next call tries the move again.
        if (savePending(userId, candidate)) {
            removePendingEntries(userId)
            return candidate
        }
        return null
    }

    /**
     * One commit removes all three keys, then a re-check confirms that none remains; if either the
     * commit or the check fails, the result is false.
     */
    fun clearEncrypted(recordId: String): Boolean {
        if (!preferences.edit()
                .remove(schemaKey(recordId)).remove(payloadKey(recordId)).remove(ivKey(recordId))
                .commit()
        ) {
            return false
        }
        return listOf(schemaKey(recordId), payloadKey(recordId), ivKey(recordId)).none {
            preferences.contains(
                it
            )
        }
    }

    fun savePending(userId: Long, pending: PendingSessionRevoke): Boolean = synchronized(LOCK) {
        if (!DeviceSessionPatterns.isValid(pending)) {
            return@synchronized false
        }
        val recordId = userId.toPositiveIdString() ?: return@synchronized false
        // Any encryption exception becomes false, and nothing is written in that case.
        val encrypted = runCatching {
            KeystoreAesCipher.encrypt(
                SESSION_REVOKE_PURPOSE,
                recordId,
                "qinghuan|session_revoke|1|$recordId".toByteArray(StandardCharsets.UTF_8),
                serialize(pending).toByteArray(StandardCharsets.UTF_8)
            )
        }.getOrNull() ?: return@synchronized false
        // Schema 1, payload and IV go into a single commit, and its result is returned.
        preferences.edit()
            .putInt(schemaKey(recordId), 1)
            .putString(payloadKey(recordId), encrypted.payload)
            .putString(ivKey(recordId), encrypted.initializationVector)
            .commit()
    }

    fun removePendingEntries(userId: Long): Boolean {
        if (!legacyPreferences.edit()
                .remove(key(userId, "request"))
                .remove(key(userId, "session"))
                .remove(key(userId, "current"))
                .commit()
        ) {
            return false
        }
        return listOf("request", "session", "current").none { legacyPreferences.contains(key(userId, it)) }
    }

    /**
     * The && chain stops at the first failing step and leaves the later steps undone; a
     * non-positive id returns false before anything is removed.
     */
    fun revokeSession(userId: Long): Boolean = synchronized(LOCK) {
        val recordId = userId.toPositiveIdString() ?: return@synchronized false
        clearEncrypted(recordId) && removePendingEntries(userId) &&
            KeystoreAesCipher.deleteKey(SESSION_REVOKE_PURPOSE, recordId)
    }

    /**
     * Zero and negative ids yield null, so they never get an encrypted record.
     */
    fun Long.toPositiveIdString(): String? = takeIf { it > 0L }?.let { c_2.s(it) }

    companion object {
        val LOCK = Any()
        private const val PREF_NAME_V2 = "qinghuan_pending_session_revoke_v2"

        /**
         * parsePending demands exactly these four names; an extra key or a missing key is
         * rejected.
         */
        val REQUIRED_KEYS = setOf(
            "version",
            "requestId",
            "sessionId",
            "expectedCurrent"
        )
        private const val DEVICE_STATE_VERSION = 1
        private const val PREF_NAME_LEGACY = "qinghuan_pending_session_revoke_v1"

        /**
         * Always writes version 1 plus the three fields, so the key set matches REQUIRED_KEYS and
         * parsePending accepts it.
         */
        fun serialize(pending: PendingSessionRevoke): String = JSONObject()
            .put("version", DEVICE_STATE_VERSION)
            .put("requestId", pending.requestId)
            .put("sessionId", pending.sessionId)
            .put("expectedCurrent", pending.expectedCurrent)
            .toString()

        /**
         * Throws rather than returning null when the input is empty or over 2048 bytes, has the
         * wrong key set or a version other than 1, is malformed JSON, or holds a value
         * DeviceSessionPatterns rejects.
         */
        fun parsePending(bytes: ByteArray): PendingSessionRevoke {
            require(bytes.size in 1..2048)
            val root = JSONObject(String(bytes, StandardCharsets.UTF_8))
            require(root.keys().asSequence().toSet() == REQUIRED_KEYS)
            require(root.getInt("version") == DEVICE_STATE_VERSION)
            return PendingSessionRevoke(
                requestId = root.getString("requestId"),
                sessionId = root.getString("sessionId"),
                expectedCurrent = root.getBoolean("expectedCurrent")
            ).also { require(DeviceSessionPatterns.isValid(it)) }
        }

        private fun schemaKey(recordId: String): String = "schema_$recordId"
        private fun payloadKey(recordId: String): String = "payload_$recordId"
        private fun ivKey(recordId: String): String = "iv_$recordId"
        private const val SESSION_REVOKE_PURPOSE = "session_revoke"
        /**
         * User 42 with suffix "request" gives the legacy key "42_request".
         */
        fun key(userId: Long, suffix: String): String = "${userId}_$suffix"
    }
}
