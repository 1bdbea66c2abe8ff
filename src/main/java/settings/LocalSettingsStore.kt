package settings

import android.content.Context

/**
 * Local settings kept in "qinghuan_local_settings_v1": the ids the user has blacklisted and
 * whether that list was synced from the server since it last changed.
 */
class LocalSettingsStore(context: Context) {
    data class Snapshot(val blacklistedIds: Set<String>, val blacklistSynced: Boolean)

    private val prefs = context.applicationContext.getSharedPreferences("qinghuan_local_settings_v1", Context.MODE_PRIVATE)

    fun snapshot(): Snapshot = Snapshot(
        prefs.getStringSet("blacklisted_ids", null)?.toSet() ?: emptySet(),
        prefs.getBoolean("blacklist_synced", false),
    )

    /** Stores the server's blacklist; returns whether the ids differ from the stored ones. */
    fun saveBlacklist(ids: Set<String>): Boolean {
        val changed = snapshot().blacklistedIds != ids
        prefs.edit().putStringSet("blacklisted_ids", HashSet(ids)).putBoolean("blacklist_synced", true).apply()
        return changed
    }
}
