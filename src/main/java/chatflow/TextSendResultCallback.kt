package chatflow

import android.widget.Toast
import app.feed.HomePerson
import com.obdavio.qinghuan.chat.ChatActivity
import com.obdavio.qinghuan.network.ApiResult
import com.obdavio.qinghuan.network.TextSendResult

/**
 * Shows the outcome of a text send on the chat screen: the send button comes back, a confirmed
 * message clears the input (when it still holds that text) and joins the history; a failure is
 * shown as a toast.
 */
class TextSendResultCallback(
    private val activity: ChatActivity,
    private val fromInput: Boolean,
    private val message: String,
    private val keepPanel: Boolean,
    private val target: HomePerson,
) : (ApiResult<*>) -> Unit {
    override fun invoke(result: ApiResult<*>) {
        val a = activity
        if (a.isFinishing || a.isDestroyed) return
        a.setTextSending(false)
        when (result) {
            is ApiResult.Success -> {
                if (fromInput && a.binding.messageInput.text.toString().trim() == message) {
                    a.binding.messageInput.setText("")
                }
                if (!keepPanel) a.hideAccessoryPanel()
                if (a.peer?.id == target.id) a.mergeRemoteMessage((result.value as TextSendResult).message)
            }
            is ApiResult.Failure -> Toast.makeText(a, result.error.userMessage, Toast.LENGTH_LONG).show()
        }
    }
}
