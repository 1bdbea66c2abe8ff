/*
 * Click listener whose behaviour depends on kind. Kind 0 opens the image viewer for the target
 * post at the clicked image index. Any other kind stores index as the charge option for the
 * channel named by owner, on the target preferences screen.
 */
package app.feed

import android.content.Intent
import android.view.View
import com.obdavio.qinghuan.main.DynamicImageViewerActivity
import com.obdavio.qinghuan.settings.SocialPreferencesActivity

class ClickHandler(val index: Int, val kind: Int, val owner: Any, val target: Any) : View.OnClickListener {

    override fun onClick(view: View?) {
        when (kind) {
            0 -> (owner as DynamicFeedController).activity.startActivity(        // open image viewer
                Intent(owner.activity, DynamicImageViewerActivity::class.java)
                    .putExtra("post_id", (target as DynamicPost).postId)
                    .putExtra("image_index", index)
            )
            else -> {
                val activity = target as SocialPreferencesActivity      // charge option selected for a channel
                when (owner as String) {
                    "message" -> activity.messageCharge = index
                    "voice" -> activity.voiceCharge = index
                    "video" -> activity.videoCharge = index
                }
                // This runs for every channel, including an unmatched name, so the save message is
                // always cleared and the screen redrawn.
                activity.saveMessage = ""
                activity.renderContent()
            }
        }
    }

}
