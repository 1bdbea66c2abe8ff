package app.settings

import android.content.Context
import com.google.gson.Gson

/**
 * Per-account social settings mirror (greeting, stealth, charges) in "qinghuan_social_preferences_v1",
 * one JSON entry per account under "state_<userId>". Writes go through [LOCK].
 */
class SettingsRepository(context: Context) {
    private val prefs = context.applicationContext
        .getSharedPreferences("qinghuan_social_preferences_v1", Context.MODE_PRIVATE)
    private val gson = Gson()

    private fun key(owner: String) = "state_$owner"

    /** The stored state of userId; an absent or unreadable entry reads as a fresh state. */
    fun load(userId: Long): SocialPrivateState = synchronized(LOCK) {
        prefs.getString(key(userId.toString()), null)
            ?.let { runCatching { gson.fromJson(it, SocialPrivateState::class.java) }.getOrNull() }
            ?: SocialPrivateState()
    }

    /** Applies transform to userId's state and stores the result; false when it was not stored. */
    fun submit(userId: Long, transform: (SocialPrivateState) -> SocialPrivateState): Boolean = synchronized(LOCK) {
        if (userId <= 0L) return false
        val next = transform(load(userId))
        prefs.edit().putString(key(userId.toString()), gson.toJson(next)).commit()
    }

    fun clearAccount(userId: Long): Boolean = clearAllLocalData(userId.toString())

    /** Removes every entry scoped to owner; true when none is left. */
    fun clearAllLocalData(owner: String): Boolean = synchronized(LOCK) {
        val keys = prefs.all.keys.filter { it.endsWith("_$owner") }
        if (keys.isEmpty()) return true
        prefs.edit().apply { keys.forEach(::remove) }.commit() && keys.none(prefs::contains)
    }

    companion object {
        val LOCK = Any()
    }
}
