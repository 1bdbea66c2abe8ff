/*
 * Keeps one pending entry per peer id in a map that every repository instance shares, and reads or
 * writes it only while holding that map's lock. updateConversationSetting picks or creates the
 * entry and sends the entry's request id with the setting. The answer's setting is unwrapped and
 * passed, together with this repository and the peer id, to an ApiResultHandler before the
 * caller's callback runs. findPending and clearPending let other code check or drop an entry.
 */
package conversationsettings

import android.content.Context
import com.obdavio.qinghuan.network.ApiRequestHandle
import com.obdavio.qinghuan.network.ApiResult
import com.obdavio.qinghuan.network.QinghuanApiClient
import com.obdavio.qinghuan.network.RemoteConversationSetting
import feed.ApiResultHandler
import java.util.UUID

/**
 * Sends a conversation's remark, mute and pin to the server. A change stays pending (by peer) until
 * the server's answer matches it; sending the same change again reuses its request id, so the
 * server applies it once.
 */
class ConversationSettingsRepository(context: Context) {
    private val apiClient = QinghuanApiClient(context.applicationContext)

    class PendingSetting(val requestId: String, val requested: RemoteConversationSetting)

    fun findPending(peerId: String): PendingSetting? = synchronized(pending) { pending[peerId] }

    fun clearPending(peerId: String) {
        synchronized(pending) { pending.remove(peerId) }
    }

    fun updateConversationSetting(
        setting: RemoteConversationSetting,
        callback: (ApiResult<RemoteConversationSetting>) -> Unit,
    ): ApiRequestHandle {
        val entry = synchronized(pending) {
            // The old entry is kept only when the peer, trimmed remark, mute and pin all match the
            // new request, so a remark of " Ann" followed by "Ann" reuses the id. Flipping mute
            // gets a fresh UUID, and that new entry replaces the old one.
            pending[setting.peerUserId]?.takeIf { ConversationSettingMatcher.matches(it.requested, setting) }
                ?: PendingSetting(UUID.randomUUID().toString(), setting).also { pending[setting.peerUserId] = it }
        }
        val onResult = ApiResultHandler(this, setting.peerUserId, callback, 18)
        return apiClient.updateConversationSetting(entry.requestId, setting) { result ->
            onResult(
                when (result) {
                    is ApiResult.Success -> ApiResult.Success(result.value.setting)
                    is ApiResult.Failure -> result
                },
            )
        }
    }

    fun updateSetting(setting: RemoteConversationSetting, callback: (ApiResult<RemoteConversationSetting>) -> Unit): ApiRequestHandle =
        updateConversationSetting(setting, callback)

    companion object {
        private val pending = HashMap<String, PendingSetting>()
    }
}
