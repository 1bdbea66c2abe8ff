package prefs

import android.content.SharedPreferences

/** Holds one preferences file for the helpers that read and write it. */
class SharedPrefsWrapper {
    @JvmField
    var preferences: SharedPreferences? = null
}
