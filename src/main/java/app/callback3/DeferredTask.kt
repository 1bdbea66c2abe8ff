package app.callback3

import com.obdavio.qinghuan.chat.ChatActivity

/** Work posted until after the current layout pass; kind 1 puts the chat list back at a saved scroll offset. */
class DeferredTask(private val owner: Any, private val value: Int, private val kind: Int) : Runnable {
    override fun run() {
        val activity = owner as ChatActivity
        if (activity.isFinishing || activity.isDestroyed) return
        activity.binding.chatScroll.scrollTo(0, value)
    }
}
