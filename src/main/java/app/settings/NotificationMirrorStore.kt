/*
 * Keeps each account's notification settings as KeystoreAesCipher-encrypted JSON in a v2
 * preferences file. Each account has three fields, schema, payload and IV, keyed by a suffix
 * derived from its id. On first load, an account with no v2 entry has its plain v1 values migrated
 * and then removed. Loading runs current user, then key, then stored fields, then classification,
 * then decryption, then parsing. Any stored state that cannot be read back is deleted. All public
 * methods hold one lock shared across instances.
 */
package app.settings

import android.content.Context
import account.storage.KeystoreAesCipher
import app.callback2.CallbackHost
import com.bumptech.glide.c_2
import com.obdavio.qinghuan.network.RemoteNotificationSetting
import org.json.JSONObject

/**
 * Account-bound encrypted mirror of the notification settings.
 *
 * Entries are keyed per account; any entry that cannot be read back is cleared.
 */
class NotificationMirrorStore(context: Context) {
    /**
     * Used only to find the active account in loadForCurrentUser; save and remove take an explicit
     * id.
     */
    private val userSession = CallbackHost(context.applicationContext)
    private val prefsV2 = context.applicationContext.getSharedPreferences(
        "qinghuan_notification_mirror_v2",
        Context.MODE_PRIVATE,
    )
    private val prefsV1 = context.applicationContext.getSharedPreferences(
        "qinghuan_notification_mirror_v1",
        Context.MODE_PRIVATE,
    )

    /** Loads the active account's encrypted mirror, migrating a legacy entry and clearing malformed or undecryptable ones. */
    fun loadForCurrentUser(): RemoteNotificationSetting? {
        // With no active account, storage is not touched.
        val userId = userSession.getCurrentUserId() ?: return null
        synchronized(lock) {
            // Non-positive ids have no key, so nothing is read.
            val key = idToKey(userId) ?: return null
            // getInt and getString throw if a field holds another type. runCatching turns that
            // into null, and the entry is then cleared.
            val persisted = runCatching {
                Triple(
                    prefsV2.getInt("schema_$key", 0),
                    prefsV2.getString("payload_$key", null),
                    prefsV2.getString("iv_$key", null),
                )
            }.getOrNull()

            return when {
                persisted == null -> {
                    clearEncrypted(key)
                    null
                }
                // All three fields absent means no v2 entry yet, so the legacy v1 path runs.
                persisted.first == 0 && persisted.second == null && persisted.third == null -> {
                    readLegacySetting(userId)
                }
                // Any other shape besides schema 1 with both strings present is partial or
                // foreign. For example, schema 1 with a payload but no IV is cleared and returns
                // null.
                persisted.first != 1 || persisted.second.isNullOrBlank() || persisted.third.isNullOrBlank() -> {
                    clearEncrypted(key)
                    null
                }
                else -> {
                    // The purpose, owner and aad are built exactly as in saveEncrypted. Decryption
                    // is given the same values that encryption used.
                    val setting = runCatching {
                        KeystoreAesCipher.decrypt(
                            purpose = "notification_mirror",
                            ownerHash = key,
                            aad = "qinghuan|notification_mirror|1|$key"
                                .toByteArray(Charsets.UTF_8),
                            payload = persisted.second!!,
                            initializationVector = persisted.third!!,
                            maximumRawSize = 1280,
                        )
                    }.getOrNull()?.let(::parseSetting)
                    // After a decrypt or parse failure the entry is cleared. The next load then
                    // finds all fields absent and tries the legacy path.
                    if (setting == null) {
                        clearEncrypted(key)
                        null
                    } else {
                        setting
                    }
                }
            }
        }
    }

    /** Encrypts and commits a valid setting into the given account's mirror. */
    fun saveEncrypted(userId: Long, setting: RemoteNotificationSetting): Boolean {
        synchronized(lock) {
            // The setting is validated before anything is written; sync status is not required.
            if (!NotificationSettingChecker.isValidSetting(setting, requireSynced = false)) return false
            val key = idToKey(userId) ?: return false
            val plaintext = toJson(setting).toByteArray(Charsets.UTF_8)
            // 1 to 1024 bytes matches the limit in parseSetting, so anything saved here can be
            // parsed back.
            if (plaintext.size !in 1..1024) return false
            val envelope = runCatching {
                KeystoreAesCipher.encrypt(
                    purpose = "notification_mirror",
                    ownerHash = key,
                    aad = "qinghuan|notification_mirror|1|$key"
                        .toByteArray(Charsets.UTF_8),
                    clear = plaintext,
                )
            }.getOrNull() ?: return false
            // All three fields go through one editor. commit writes them synchronously and reports
            // success as the return value.
            return prefsV2.edit()
                .putInt("schema_$key", 1)
                .putString("payload_$key", envelope.payload)
                .putString("iv_$key", envelope.initializationVector)
                .commit()
        }
    }

    /** Removes one account's encrypted mirror, legacy values and keystore key, each step only after the previous one succeeded. */
    fun removeMirror(userId: Long): Boolean {
        synchronized(lock) {
            val key = idToKey(userId) ?: return false
            // && stops at the first failure. If clearing fails, the legacy values and keystore key
            // are kept and false is returned.
            return clearEncrypted(key) &&
                removeLegacyEntry(userId) &&
                KeystoreAesCipher.deleteKey("notification_mirror", key)
        }
    }

    /** Reads a legacy v1 entry, migrates a complete and valid one to v2, and removes that account's v1 values. */
    private fun readLegacySetting(userId: Long): RemoteNotificationSetting? {
        // Legacy keys are the raw id plus an underscore; user 42 gives "42_message".
        val prefix = "${userId}_"
        val setting = RemoteNotificationSetting(
            messageEnabled = prefsV1.getBoolean(prefix + "message", false),
            messageSound = prefsV1.getBoolean(prefix + "sound", false),
            vibrationEnabled = prefsV1.getBoolean(prefix + "vibration", false),
            callEnabled = prefsV1.getBoolean(prefix + "call", false),
            outgoingCallTone = prefsV1.getBoolean(prefix + "outgoing", false),
            incomingCallTone = prefsV1.getBoolean(prefix + "incoming", false),
            updatedAtSeconds = prefsV1.getLong(prefix + "updated", 0L),
        )
        // getBoolean and getLong fall back to defaults for missing keys, so presence of all eight
        // keys is checked explicitly. The "synced" flag must also be true.
        val validLegacy = syncKeys.all { prefsV1.contains(prefix + it) }
            && prefsV1.getBoolean(prefix + "synced", false)
            && NotificationSettingChecker.isValidSetting(setting, requireSynced = false)
        val valid = validLegacy.takeIf { it }?.let { setting }
        // Legacy data that fails validation is removed, so it is not retried on every load.
        if (valid == null) {
            removeLegacyEntry(userId)
            return null
        }
        // This runs inside loadForCurrentUser's lock. The nested synchronized in saveEncrypted
        // re-enters that lock on the same thread. v1 values are removed only after the v2 commit
        // succeeds. If the save fails, they stay and the next load retries the migration.
        return if (saveEncrypted(userId, valid)) {
            removeLegacyEntry(userId)
            valid
        } else {
            null
        }
    }

    /** Removes only the explicit legacy keys for one account and verifies their absence. */
    private fun removeLegacyEntry(userId: Long): Boolean {
        // Only this account's eight keys are touched; other accounts' legacy values remain.
        val keys = syncKeys.map { key -> "${userId}_$key" }
        val committed = prefsV1.edit()
            .apply { keys.forEach(::remove) }
            .commit()
        // Success needs both the commit result and a read-back showing every key gone.
        return committed && keys.all { key -> !prefsV1.contains(key) }
    }

    /** Removes and verifies all fields for one encrypted account mirror entry. */
    private fun clearEncrypted(key: String): Boolean {
        val removed = prefsV2.edit()
            .remove("schema_$key")
            .remove("payload_$key")
            .remove("iv_$key")
            .commit()
        return removed && listOf("schema_$key", "payload_$key", "iv_$key")
            .all { field -> !prefsV2.contains(field) }
    }

    /** Derives the preference key suffix for a positive account id. */
    private fun idToKey(userId: Long): String? =
        userId.takeIf { it > 0 }?.let(c_2::s)

    /** Parses a version 1 JSON setting, rejecting any other key set or an invalid setting. */
    private fun parseSetting(plaintext: ByteArray): RemoteNotificationSetting? = runCatching {
        require(plaintext.size in 1..1024)
        val root = JSONObject(String(plaintext, Charsets.UTF_8))
        // The key set must match exactly, so any extra or missing key fails. A failed require
        // throws, and the outer runCatching maps that to null.
        require(root.keys().asSequence().toSet() == requiredKeys)
        require(root.getInt("version") == 1)
        RemoteNotificationSetting(
            messageEnabled = root.getBoolean("message"),
            messageSound = root.getBoolean("sound"),
            vibrationEnabled = root.getBoolean("vibration"),
            callEnabled = root.getBoolean("call"),
            outgoingCallTone = root.getBoolean("outgoing"),
            incomingCallTone = root.getBoolean("incoming"),
            updatedAtSeconds = root.getLong("updated"),
        ).also { require(NotificationSettingChecker.isValidSetting(it, requireSynced = false)) }
    }.getOrNull()

    /** Serializes a setting as version 1 JSON. */
    private fun toJson(setting: RemoteNotificationSetting): String = JSONObject()
        .put("version", 1)
        .put("message", setting.messageEnabled)
        .put("sound", setting.messageSound)
        .put("vibration", setting.vibrationEnabled)
        .put("call", setting.callEnabled)
        .put("outgoing", setting.outgoingCallTone)
        .put("incoming", setting.incomingCallTone)
        .put("updated", setting.updatedAtSeconds)
        .toString()

    companion object {
        // Kept in the companion, so stores built from different contexts still serialize against
        // each other.
        private val lock = Any()

        // The v1 field suffixes. "synced" exists only in v1 and marks a legacy entry as eligible
        // for migration.
        private val syncKeys = listOf(
            "message",
            "sound",
            "vibration",
            "call",
            "outgoing",
            "incoming",
            "updated",
            "synced",
        )

        // Must match the keys written by toJson: the syncKeys fields minus "synced", plus
        // "version".
        private val requiredKeys = setOf(
            "version",
            "message",
            "sound",
            "vibration",
            "call",
            "outgoing",
            "incoming",
            "updated",
        )
    }
}
