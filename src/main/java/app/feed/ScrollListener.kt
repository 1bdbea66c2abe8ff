package app.feed

import android.view.View
import android.view.ViewGroup
import com.obdavio.qinghuan.messages.MessageCenterActivity

/**
 * Scroll listener of a list screen; [kind] 2 is the message center, which loads its next page when
 * the list is scrolled to within 120 dp of its end while more items remain on the server.
 */
class ScrollListener(
    @JvmField val owner: Any,
    @JvmField val kind: Int,
) : View.OnScrollChangeListener {
    override fun onScrollChange(view: View, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int) {
        if (kind != 2 || scrollY <= oldScrollY) return
        val activity = owner as MessageCenterActivity
        val content = (view as? ViewGroup)?.getChildAt(0) ?: return
        val threshold = (120 * view.resources.displayMetrics.density).toInt()
        val nearEnd = scrollY + view.height >= content.height - threshold
        val shown = activity.messages.size + activity.closeFriends.size
        if (nearEnd && activity.loaded && !activity.syncing && shown < activity.totalCount) {
            activity.loadMessages(false)
        }
    }
}
