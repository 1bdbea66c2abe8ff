package chatflow

import android.view.View
import com.obdavio.qinghuan.chat.ChatActivity

/**
 * A tapped text chip of the chat screen: kind 0 sends a quick phrase at once, kind 1 puts an emoji
 * in place of the input's selection.
 */
class EmojiClickListener(private val activity: ChatActivity, private val text: String, private val kind: Int) : View.OnClickListener {
    override fun onClick(view: View) {
        val a = activity
        if (kind == 0) {
            a.sendText(text, false, a.binding.chatAccessoryPanel.visibility == View.VISIBLE && !a.voiceMode)
            return
        }
        val input = a.binding.messageInput
        val editable = input.text ?: return
        val start = maxOf(0, minOf(input.selectionStart, input.selectionEnd))
        val end = maxOf(0, maxOf(input.selectionStart, input.selectionEnd))
        editable.replace(start, end, text)
        input.setSelection(start + text.length)
    }
}
