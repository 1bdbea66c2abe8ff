package account.storage

import android.content.Context
import java.io.File

class StorageReset(context: Context) {
    /**
     * Holds the application context so keeping this object does not keep an Activity alive.
     */
    val context: Context = context.applicationContext

    companion object {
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

        /**
         * True when the file is already gone, or when the recursive delete reports success and the
         * file no longer exists. An exception counts as failure and is not thrown.
         */
        fun deleteQuietly(file: File) = !file.exists() ||
            (runCatching { file.deleteRecursively() }.getOrDefault(false) && !file.exists())
    }
}
