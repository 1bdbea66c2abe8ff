package chatflow

import android.view.View
import com.obdavio.qinghuan.chat.ChatActivity

/** Kind 1: an emoji cell was tapped; the emoji replaces the input's selection. */
class EmojiClickListener(private val activity: ChatActivity, private val emoji: String, private val kind: Int) : View.OnClickListener {
    override fun onClick(view: View) {
        val input = activity.binding.messageInput
        val text = input.text ?: return
        val start = maxOf(0, minOf(input.selectionStart, input.selectionEnd))
        val end = maxOf(0, maxOf(input.selectionStart, input.selectionEnd))
        text.replace(start, end, emoji)
        input.setSelection(start + emoji.length)
    }
}
