/*
 * Keeps a private SharedPreferences flag recording that the system location permission request was
 * made; markRequestMade sets it with a non-blocking apply, and the same preferences are exposed to
 * HeightPreferenceStore through preferences.
 */
package sollatix

import android.content.Context
import android.content.SharedPreferences

/**
 * 记录是否已发起过系统位置权限请求。
 */
internal class LocationPermissionStore(context: Context) : HeightPreferenceStore {
    private val prefs = context.applicationContext
        .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    override val preferences: SharedPreferences get() = prefs

    fun markRequestMade() {
        prefs.edit().putBoolean(KEY_SYSTEM_REQUEST_MADE, true).apply()
    }

    private companion object {
        const val PREFS_NAME = "qinghuan_location_permission_v1"
        const val KEY_SYSTEM_REQUEST_MADE = "system_request_made"
    }
}
