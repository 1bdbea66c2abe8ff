/*
 * Applies loaded settings to ChatSettingsActivity by kind: 0 stores stealth settings, any other
 * kind stores the conversation setting or its error, and both clear their pending flag and
 * re-render once their slot accepts the request id.
 */
package app.chat

import com.obdavio.qinghuan.chat.ChatSettingsActivity
import com.obdavio.qinghuan.network.ApiResult
import com.obdavio.qinghuan.network.RemoteConversationSetting
import com.obdavio.qinghuan.network.RemoteStealthSettings

class ChatSettingsLoadCallback(
    private val activity: ChatSettingsActivity,
    private val requestId: Long,
    private val kind: Int
) : Function1<ApiResult<*>, Unit> {
    override fun invoke(result: ApiResult<*>) {
        when (kind) {
            0 -> {
                val a = activity
                if (!activity.stealthSlot.complete(requestId)) return
                a.stealthRequested = false
                // A failed stealth load leaves the previous stealthSettings in place and records
                // no error.
                when (result) {
                    is ApiResult.Success -> a.stealthSettings = result.value as RemoteStealthSettings
                    is ApiResult.Failure -> result.error.userMessage
                }
                a.renderContent()
            }
            else -> {
                val a = activity
                if (!activity.settingsSlot.complete(requestId)) return
                a.settingsPending = false
                when (result) {
                    is ApiResult.Success -> {
                        a.conversationSetting = result.value as RemoteConversationSetting
                        a.settingsError = ""
                        // The cache version is recorded only on success; a failure clears the
                        // setting so the screen shows the error instead.
                        a.lastSettingsVersion = ConversationSettingsCache.version
                    }
                    is ApiResult.Failure -> {
                        a.conversationSetting = null
                        a.settingsError = result.error.userMessage
                    }
                }
                a.renderContent()
            }
        }
    }
}
