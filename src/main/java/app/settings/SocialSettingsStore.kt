package app.settings

import android.content.Context
import app.auth.AuthSessionStore
import com.google.gson.Gson
import com.obdavio.qinghuan.network.RemoteSollatixSettings
import com.obdavio.qinghuan.network.RemoteStealthSettings
import java.io.File
import java.util.Locale
import java.util.UUID

/**
 * The signed-in account's social settings mirror (see SettingsRepository) and the device's beauty
 * settings ("qinghuan_beauty_settings_v1": one value per beauty item, 0 to 10, and the filter).
 */
class SocialSettingsStore(context: Context) {
    private val appContext = context.applicationContext
    private val beautyPrefs = appContext.getSharedPreferences("qinghuan_beauty_settings_v1", Context.MODE_PRIVATE)

    val repository = SettingsRepository(appContext)

    /** Read access to the signed-in account's mirrored state. */
    inner class StateView {
        fun loadState(): SocialPrivateState {
            val userId = AuthSessionStore(appContext).currentUserId() ?: return SocialPrivateState()
            return repository.load(userId)
        }

        fun currentStateForLaunchMatching(): SocialPrivateState = loadState()
    }

    val cache = StateView()
    val stateStore: StateView get() = cache

    fun saveSollatixSettings(userId: Long, settings: RemoteSollatixSettings): Boolean =
        repository.submit(userId) { state ->
            state.copy(
                greetingSynced = true,
                greetingText = settings.effectiveText,
                latestGreetingStatus = settings.latest?.status ?: "",
                effectiveGreetingImageUrl = settings.effectiveImage?.fullUrl ?: "",
                effectiveGreetingVoiceUrl = settings.effectiveVoice?.fullUrl ?: "",
                effectiveGreetingVoiceDuration = settings.effectiveVoice?.durationSeconds ?: 0,
            )
        }

    fun saveStealthSettings(userId: Long, settings: RemoteStealthSettings): Boolean =
        repository.submit(userId) { state ->
            state.copy(
                stealthSynced = true,
                stealth = settings.stealth,
                hiddenUserIds = settings.hiddenUserIds.mapNotNull(String::toLongOrNull).toSet(),
            )
        }

    fun clearAccount(userId: Long): Boolean = repository.clearAccount(userId)

    /** Account-state updates from the settings screen; transform returns the new SocialPrivateState. */
    inner class UserStore {
        fun update(userId: Long, transform: (SocialPrivateState) -> Any?): Boolean =
            repository.submit(userId) { transform(it) as SocialPrivateState }
    }

    val userStore = UserStore()

    /**
     * The greeting image or voice draft waiting for upload and review, one per account and type,
     * in "qinghuan_greeting_media_draft_v1" under "<type>_<userId>".
     */
    inner class MediaDraftStore {
        private val prefs = appContext.getSharedPreferences("qinghuan_greeting_media_draft_v1", Context.MODE_PRIVATE)
        private val gson = Gson()

        fun load(userId: Long, type: String): PendingMediaDraft? = prefs.getString("${type}_$userId", null)
            ?.let { runCatching { gson.fromJson(it, PendingMediaDraft::class.java) }.getOrNull() }

        /** Stores the draft produce gives under its type; false when it was not stored. */
        fun update(userId: Long, produce: () -> PendingMediaDraft): Boolean = synchronized(this) {
            if (userId <= 0L) return false
            val draft = produce()
            prefs.edit().putString("${draft.type}_$userId", gson.toJson(draft)).commit()
        }

        fun clear(userId: Long, type: String): Boolean = prefs.edit().remove("${type}_$userId").commit()
    }

    val mediaDraftStore = MediaDraftStore()

    fun loadMediaDraft(userId: Long, type: String): PendingMediaDraft? = mediaDraftStore.load(userId, type)

    fun clearMediaDraft(userId: Long, type: String): Boolean = mediaDraftStore.clear(userId, type)

    /**
     * Records the greeting media already saved in the account's greeting folder as a new draft;
     * null when userId is not the signed-in account or the draft was not stored.
     */
    fun saveGreetingDraft(durationSeconds: Int, type: String, userId: Long): PendingMediaDraft? {
        if (userId <= 0L || AuthSessionStore(appContext).currentUserId() != userId) return null
        val name = if (type == "image") "greeting_image.bin" else "greeting_voice.m4a"
        val draft = PendingMediaDraft(type, UUID.randomUUID().toString().lowercase(Locale.ROOT),
            File(greetingDir(appContext, userId), name).absolutePath, durationSeconds)
        return draft.takeIf { mediaDraftStore.update(userId) { draft } }
    }

    fun getBeautyValue(key: String): Int = beautyPrefs.getInt("beauty_$key", 0).coerceIn(0, 10)

    fun setBeautyValue(key: String, value: Int) {
        beautyPrefs.edit().putInt("beauty_$key", value.coerceIn(0, 10)).apply()
    }

    fun getIntensity(key: String): Int = getBeautyValue(key)

    fun setParamValue(value: Int, key: String) = setBeautyValue(key, value)

    /** Drops every saved beauty value and the filter, so all read as their defaults again. */
    fun resetToDefaults() {
        beautyPrefs.edit().clear().apply()
    }

    /** The chosen filter by its display name; "原图" (none) until one is chosen. */
    fun getCurrentFilter(): String = beautyPrefs.getString("filter", null) ?: "原图"

    fun setCurrentFilter(name: String) {
        beautyPrefs.edit().putString("filter", name).apply()
    }

    fun getFilterKey(): String = getCurrentFilter()

    companion object {
        val skinKeys = listOf("美白", "磨皮", "红润", "亮度")
        val shapeKeys = listOf("大眼", "瘦脸", "削脸", "瘦鼻", "长鼻", "嘴型", "下巴", "额头", "眉毛", "开眼角", "眼距", "眼角")
    }
}
