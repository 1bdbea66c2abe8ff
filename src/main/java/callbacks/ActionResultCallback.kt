package callbacks

import android.widget.Toast
import app.chat.ChatMessage
import com.obdavio.qinghuan.chat.ChatActivity
import com.obdavio.qinghuan.network.ApiResult
import com.obdavio.qinghuan.network.RemoteChatMessageUpdate

/**
 * The answer to a chat message revoke (DialogActionListener's last branch, kind 21): the message
 * leaves loadedMessageIds so it may be revoked again after a failure; on success it is shown as
 * revoked ("你撤回了一条消息") in the message list, and the history is synced so the chat cache
 * holds the revoked message too.
 */
class ActionResultCallback(
    private val activity: ChatActivity,
    private val message: ChatMessage,
    private val kind: Int,
) : (ApiResult<RemoteChatMessageUpdate>) -> Unit {
    override fun invoke(result: ApiResult<RemoteChatMessageUpdate>) {
        activity.runOnUiThread {
            activity.loadedMessageIds.remove(message.id)
            if (activity.isFinishing || activity.isDestroyed) return@runOnUiThread
            when (result) {
                is ApiResult.Success -> {
                    val index = activity.messages.indexOfFirst { it.id == message.id }
                    if (index >= 0) {
                        activity.messages[index] = activity.messages[index].copy(content = "你撤回了一条消息", canRevoke = false)
                    }
                    activity.renderMessages(false)
                    activity.loadHistory()
                }
                is ApiResult.Failure -> Toast.makeText(activity, result.error.userMessage, Toast.LENGTH_LONG).show()
            }
        }
    }
}
