package callbacks

import android.view.View
import com.obdavio.qinghuan.settings.BeautySettingsActivity

/** Tap on a tab of the beauty screen (kind 2): 美肤, 美型 or 滤镜 by [index]. */
class MediaRemoveListener(
    private val activity: BeautySettingsActivity,
    private val index: Int,
    private val kind: Int,
) : View.OnClickListener {
    override fun onClick(view: View) {
        if (activity.mode == index) return
        activity.saveScrollPosition()
        activity.mode = index
        activity.selectedId = null
        activity.refreshBottomPanel()
    }
}
