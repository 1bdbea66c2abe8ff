package app.settings

import android.content.Context
import app.auth.AuthSessionStore
import com.obdavio.qinghuan.network.RemoteSollatixSettings
import com.obdavio.qinghuan.network.RemoteStealthSettings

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

    fun getBeautyValue(key: String): Int = beautyPrefs.getInt("beauty_$key", 0).coerceIn(0, 10)

    fun setBeautyValue(key: String, value: Int) {
        beautyPrefs.edit().putInt("beauty_$key", value.coerceIn(0, 10)).apply()
    }

    fun getIntensity(key: String): Int = getBeautyValue(key)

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
