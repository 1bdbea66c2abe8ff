package app.feed

import android.view.View
import com.obdavio.qinghuan.settings.BeautySettingsActivity

/** Tap on a filter cell of the beauty screen (kind 13): that filter becomes the current one. */
class ItemClickListener(
    private val activity: BeautySettingsActivity,
    private val item: String,
    private val kind: Int,
) : View.OnClickListener {
    override fun onClick(view: View) {
        activity.saveScrollPosition()
        activity.currentFilter = item
        activity.refreshBottomPanel()
    }
}
