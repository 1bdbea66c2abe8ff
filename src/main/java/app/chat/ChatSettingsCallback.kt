package app.chat

import android.widget.Toast
import com.obdavio.qinghuan.chat.ChatSettingsActivity

/**
 * The end of a chat settings cache job, by kind: 1 clearing the local history with the peer
 * (true when the messages were deleted).
 */
class ChatSettingsCallback(
    private val activity: ChatSettingsActivity,
    private val kind: Int,
) : (Boolean) -> Unit {

    fun onComplete(cleared: Boolean) = invoke(cleared)

    override fun invoke(cleared: Boolean) {
        when (kind) {
            else -> {
                if (activity.isFinishing || activity.isDestroyed) return
                activity.statusText = if (cleared) "本机聊天记录已清空" else "清理失败，请稍后重试"
                Toast.makeText(activity, activity.statusText, Toast.LENGTH_SHORT).show()
                activity.renderContent()
            }
        }
    }
}
