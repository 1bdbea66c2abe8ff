/*
 * Clears the local data of a deleted account and the settings not tied to any account, each method
 * returning true only when its target is gone. Per-account work is delegated to task objects
 * chosen by an integer code and invoked directly, with their result cast to Boolean. Unscoped work
 * removes the listed setting keys and files, then checks that they no longer exist.
 */
package account.storage

import android.content.Context
import java.io.File

class StorageReset(context: Context) {
    /**
     * Exposed as a plain Java field; appContext returns the same application context.
     */
    @JvmField
    val context: Context = context.applicationContext

    val appContext: Context get() = context

    // The purge targets of one deleted account; each returns true only when nothing of it is left.
    fun clearChatDatabase(ownerHash: String): Boolean = OwnerDataCleanupTask(this, ownerHash, 0)() as Boolean

    fun clearOwnerPreferences(ownerKey: String): Boolean = OwnerDataCleanupTask(this, ownerKey, 1)() as Boolean

    fun clearOwnerFiles(ownerKey: String): Boolean = OwnerDataCleanupTask(this, ownerKey, 2)() as Boolean

    fun clearOwnerVoiceCache(ownerHash: String): Boolean = OwnerDataCleanupTask(this, ownerHash, 3)() as Boolean

    fun clearPendingCallCreate(userId: Long): Boolean = AccountStorageTask(this, userId, 0)()

    fun clearProfileAvatar(userId: Long): Boolean = AccountStorageTask(this, userId, 1)()

    fun clearCallRecovery(userId: Long, ownerHash: String): Boolean = RecoveryStateCheck(this, userId, ownerHash)()

    /** The preference files and settings not scoped to an account. */
    fun clearUnscopedSensitivePreferences(): Boolean {
        // Files and settings are both cleared before the results are combined, so a failure in one
        // does not skip the other.
        val filesCleared = CacheClearTask(this, 0)() as Boolean
        val settings = context.getSharedPreferences("qinghuan_local_settings_v1", Context.MODE_PRIVATE)
        // Keys that were never set count as removed, since only their presence afterwards fails
        // the check.
        val settingsCleared = settings.edit().apply { notifySettingKeys.forEach(::remove) }.commit() &&
            notifySettingKeys.none(settings::contains)
        return filesCleared && settingsCleared
    }

    /** The files not scoped to an account: the anonymous media folders, the profile avatar copy and the capture caches. */
    fun clearUnscopedSensitiveFiles(): Boolean =
        (CacheClearTask(this, 1)() as Boolean) && deleteQuietly(File(context.cacheDir, "customer-service-capture"))

    companion object {
        @JvmField
        val sessionPreferenceNames = listOf(
            "qinghuan_call_session_v1",
            "qinghuan_local_call_history_v1",
            "qinghuan_discovery_preferences_v1",
            "qinghuan_message_state_v1",
            "qinghuan_pending_sollatix_v1",
            "qinghuan_chat_snapshot",
            "qinghuan_chat_preferences_v1",
            "qinghuan_dynamic_interactions_v1",
            "qinghuan_encounter_quota_v1",
            "qinghuan_local_profile_v1",
            "qinghuan_auth_state_v1",
            "qinghuan_local_assets_v1",
        )
        val notifySettingKeys = setOf(
            "notify_message",
            "notify_sound",
            "notify_vibrate",
            "notify_call",
            "notify_dial_tone",
            "notify_incoming_tone",
            "privacy_hide_city",
            "teenager_enabled",
            "teenager_pin_digest",
        )

        // An absent file counts as deleted; an exception, or a partial recursive delete that
        // leaves the file behind, gives false.
        @JvmStatic
        fun deleteQuietly(file: File) = !file.exists() ||
            (runCatching { file.deleteRecursively() }.getOrDefault(false) && !file.exists())
    }
}
