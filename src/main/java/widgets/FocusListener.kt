package widgets

import android.view.View
import com.obdavio.qinghuan.chat.ChatActivity

/** Kind 2: the chat input gained focus, so the accessory panel closes and the newest message stays in view. */
class FocusListener(private val activity: ChatActivity, private val kind: Int) : View.OnFocusChangeListener {
    override fun onFocusChange(view: View, hasFocus: Boolean) {
        if (!hasFocus) return
        if (activity.binding.chatAccessoryPanel.visibility == View.VISIBLE) activity.hideAccessoryPanel()
        activity.scrollToBottom(false)
    }
}
