package storage

import android.content.Context

/** Where analytics records are kept: the preferences file [name] of the app. */
class AnalyticsStore(context: Context, @JvmField val name: String?) {
    @JvmField
    val prefs = context.applicationContext.getSharedPreferences(name ?: "analytics", Context.MODE_PRIVATE)

    companion object {
        @JvmField
        var instance: AnalyticsStore? = null
    }
}
