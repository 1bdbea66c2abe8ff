package sollatix

import android.content.SharedPreferences

/** A store of small per-user prompt flags. */
internal interface HeightPreferenceStore {
    val preferences: SharedPreferences
}
