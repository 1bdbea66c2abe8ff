package app.chat

import android.widget.Toast
import com.obdavio.qinghuan.chat.ChatActivity

/**
 * The end of a chat sticker job, by kind: 1 a sticker from the emoji panel, saved as the pending
 * image, which is then sent as an image message. The sending flag is cleared either way; a failure
 * is shown.
 */
class ChatStickerCallback(
    private val activity: ChatActivity,
    private val kind: Int,
) : ChatResultCallback, (Result<Unit>) -> Unit {
    // The job takes it as a function as well as a ChatResultCallback.
    override fun invoke(result: Result<Unit>) = onResult(result)

    override fun onResult(result: Result<Unit>) {
        when (kind) {
            else -> {
                activity.setSending(false)
                if (result.isSuccess && !activity.isFinishing && !activity.isDestroyed) activity.sendMedia(0, "image")
                result.exceptionOrNull()?.let { error ->
                    if (!activity.isFinishing && !activity.isDestroyed) {
                        Toast.makeText(activity, error.message ?: "表情发送失败", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
    }
}
