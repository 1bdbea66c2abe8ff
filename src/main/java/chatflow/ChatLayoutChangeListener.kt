package chatflow

import android.view.View
import com.obdavio.qinghuan.chat.ChatActivity

/** Keeps the newest message in view when the chat root shrinks (the keyboard or a panel opened). */
class ChatLayoutChangeListener(private val activity: ChatActivity) : View.OnLayoutChangeListener {
    override fun onLayoutChange(
        v: View, left: Int, top: Int, right: Int, bottom: Int,
        oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int,
    ) {
        if (activity.layoutReady && oldBottom != 0 && bottom - top < oldBottom - oldTop) {
            activity.scrollToBottom(false)
        }
    }
}
