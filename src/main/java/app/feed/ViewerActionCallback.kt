/*
 * Runs one image viewer action chosen by action: 0 closes the viewer, 1 shows the post, 2 moves
 * back one image, and any other value moves forward one.
 */
package app.feed

import app.util3.EdgeToEdgeHelper
import com.obdavio.qinghuan.main.DynamicImageViewerActivity

internal class ViewerActionCallback(
    private val activity: DynamicImageViewerActivity,
    private val action: Int
) : () -> Unit {
    override fun invoke() {
        when (action) {
            0 -> activity.finish()
            1 -> EdgeToEdgeHelper.showPost(activity, activity.post)
            2 -> activity.changeImageIndex(-1)
            else -> activity.changeImageIndex(1)
        }
    }
}
