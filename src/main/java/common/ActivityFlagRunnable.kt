package common

import com.obdavio.qinghuan.chat.ChatActivity

/**
 * A task posted to a screen's view with one flag; [kind] 3 scrolls the chat to its newest
 * message, smoothly when [flag] is set.
 */
class ActivityFlagRunnable(
    @JvmField val activity: Any,
    @JvmField val flag: Boolean,
    @JvmField val kind: Int,
) : Runnable {
    override fun run() {
        check(kind == 3) { "Unknown task $kind" }
        val chat = activity as ChatActivity
        if (chat.isFinishing || chat.isDestroyed) return
        val scroll = chat.binding.chatScroll
        val bottom = (scroll.getChildAt(0)?.height ?: 0) - scroll.height
        if (bottom <= 0) return
        if (flag) scroll.smoothScrollTo(0, bottom) else scroll.scrollTo(0, bottom)
    }
}
