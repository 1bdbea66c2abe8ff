package settings

import android.content.Context

/** The app's local settings file ("qinghuan_local_settings_v1") of this device. */
class AppSettingsStore(context: Context) {
    val prefs = context.applicationContext.getSharedPreferences("qinghuan_local_settings_v1", Context.MODE_PRIVATE)
}
