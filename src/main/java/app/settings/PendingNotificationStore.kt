/*
 * Keeps one pending notification-setting request per account as a Keystore-encrypted JSON envelope
 * in the v2 preferences file. It moves plaintext per-key entries from the v1 file into that
 * envelope. savePending validates, serializes and encrypts the request, with associated data tied
 * to the purpose, the schema version and the account hash. parseRequest is the strict reverse for
 * decrypted bytes. loadPending reads only the legacy keys, saves a complete, valid entry in
 * encrypted form and then deletes the legacy keys. The companion Lock serializes saving and
 * clearing across all instances.
 */
package app.settings

import android.content.Context
import account.storage.KeystoreAesCipher
import com.obdavio.qinghuan.network.RemoteNotificationSetting
import org.json.JSONObject

internal class PendingNotificationStore(context: Context) {
    // 新版按账号加密保存；旧版仅作一次性读取后删除。
    private val preferences = context.applicationContext
        .getSharedPreferences("qinghuan_pending_notification_setting_v2", Context.MODE_PRIVATE)
    private val legacyPreferences = context.applicationContext
        .getSharedPreferences("qinghuan_pending_notification_setting_v1", Context.MODE_PRIVATE)

    /**
     * Returns false rather than throwing, and writes nothing, in four cases: an invalid setting, a
     * non-positive user id, a payload outside 1 to 1024 bytes, or an encryption error.
     */
    fun savePending(userId: Long, pending: PendingNotificationSetting): Boolean = synchronized(Lock) {
        if (!NotificationSettingChecker.isValid(pending)) return false
        val userHash = userHash(userId) ?: return false
        val bytes = pending.toJsonString().toByteArray(Charsets.UTF_8)
        if (bytes.size !in 1..MaxEncryptedBytes) return false
        // 附加认证数据绑定用途、版本与账号
        val aad = "qinghuan|notification_pending|$SchemaVersion|$userHash".toByteArray(Charsets.UTF_8)
        val envelope = runCatching {
            KeystoreAesCipher.encrypt("notification_pending", userHash, aad, bytes)
        }.getOrNull() ?: return false
        // commit writes synchronously, so the result reports whether the schema, payload and IV
        // were persisted together.
        return preferences.edit()
            .putInt("schema_$userHash", SchemaVersion)
            .putString("payload_$userHash", envelope.payload)
            .putString("iv_$userHash", envelope.initializationVector)
            .commit()
    }

    fun loadPending(userId: Long): PendingNotificationSetting? {
        val prefix = "${userId}_"
        // Legacy keys look like "42_message" for user 42. Missing booleans default to false, so
        // completeness is checked separately below.
        val requestId = legacyPreferences.getString("${prefix}$KeyRequestId", "").orEmpty()
        val setting = RemoteNotificationSetting(
            messageEnabled = legacyPreferences.getBoolean("${prefix}message", false),
            messageSound = legacyPreferences.getBoolean("${prefix}sound", false),
            vibrationEnabled = legacyPreferences.getBoolean("${prefix}vibration", false),
            callEnabled = legacyPreferences.getBoolean("${prefix}call", false),
            outgoingCallTone = legacyPreferences.getBoolean("${prefix}outgoing", false),
            incomingCallTone = legacyPreferences.getBoolean("${prefix}incoming", false),
            0L
        )
        // All seven legacy keys must exist. A partial set or an invalid setting is deleted instead
        // of migrated.
        val complete = OrderedKeys.all { legacyPreferences.contains("$prefix$it") }
        val pending = PendingNotificationSetting(requestId, setting).takeIf {
            complete && NotificationSettingChecker.isValid(it)
        }
        if (pending == null) {
            clearLegacy(userId)
            return null
        }
        // If the encrypted save fails, the legacy keys are kept, so a later call can try the
        // migration again.
        if (!savePending(userId, pending)) return null
        clearLegacy(userId)
        return pending
    }

    /**
     * Deletes, in this order, the encrypted entry, the legacy keys and the Keystore key for the
     * account. Because && short-circuits, a failed step skips the rest, and the result is true
     * only when all three succeed.
     */
    fun hasPending(userId: Long): Boolean = synchronized(Lock) {
        val userHash = userHash(userId) ?: return false
        clearEncrypted(userHash) && clearLegacy(userId) &&
            KeystoreAesCipher.deleteKey("notification_pending", userHash)
    }

    /**
     * Success needs both the commit and a recheck that none of the three keys remain.
     */
    fun clearEncrypted(userHash: String): Boolean =
        preferences.edit().remove("schema_$userHash").remove("payload_$userHash")
            .remove("iv_$userHash").commit() &&
            listOf("schema_$userHash", "payload_$userHash", "iv_$userHash")
                .none { preferences.contains(it) }

    fun clearLegacy(userId: Long): Boolean {
        val keys = OrderedKeys.map { "${userId}_$it" }
        val editor = legacyPreferences.edit()
        keys.forEach(editor::remove)
        return editor.commit() && keys.none(legacyPreferences::contains)
    }

    companion object {
        val Lock = Any()
        const val SchemaVersion = 1
        const val MaxEncryptedBytes = 1024
        const val KeyRequestId = "request"
        val OrderedKeys = listOf(KeyRequestId, "message", "sound", "vibration", "call", "outgoing", "incoming")
        val AllowedKeys = setOf("version", "requestId", "message", "sound", "vibration", "call", "outgoing", "incoming")

        /**
         * Non-positive ids give null, which both callers above turn into false.
         */
        fun userHash(userId: Long): String? {
            if (userId <= 0L) return null
            return com.bumptech.glide.c_2.s(userId)
        }

        fun PendingNotificationSetting.toJsonString(): String =
            JSONObject()
                .put("version", SchemaVersion)
                .put("requestId", requestId)
                .put("message", setting.messageEnabled)
                .put("sound", setting.messageSound)
                .put("vibration", setting.vibrationEnabled)
                .put("call", setting.callEnabled)
                .put("outgoing", setting.outgoingCallTone)
                .put("incoming", setting.incomingCallTone)
                .toString()

        fun parseRequest(bytes: ByteArray): PendingNotificationSetting {
            // Malformed input raises instead of returning a partial value. Each require throws
            // IllegalArgumentException, and JSONObject getters throw JSONException. The key set
            // must equal AllowedKeys exactly.
            require(bytes.size in 1..MaxEncryptedBytes)
            val json = JSONObject(String(bytes, Charsets.UTF_8))
            require(json.keys().asSequence().toSet() == AllowedKeys)
            require(json.getInt("version") == SchemaVersion)
            val pending = PendingNotificationSetting(
                requestId = json.getString("requestId"),
                setting = RemoteNotificationSetting(
                    json.getBoolean("message"),
                    json.getBoolean("sound"),
                    json.getBoolean("vibration"),
                    json.getBoolean("call"),
                    json.getBoolean("outgoing"),
                    json.getBoolean("incoming"),
                    0L
                )
            )
            require(NotificationSettingChecker.isValid(pending))
            return pending
        }

    }
}
