/*
 * Click listener tied to one fixed string: action 0 sends it at once through sendText, and any
 * other action appends it to the input box with the cursor moved to the end.
 */
package app.chat

import android.view.View
import com.obdavio.qinghuan.chat.ChatActivity

class ChatInputClickListener(
    val activity: ChatActivity,
    val text: String,
    val action: Int
) : View.OnClickListener {
    override fun onClick(view: View) {
        when (action) {
            0 -> activity.sendText(text, false, false)
            else -> {
                activity.binding.inputEdit.append(text)
                activity.binding.inputEdit.setSelection(activity.binding.inputEdit.text.length)
            }
        }
    }
}
