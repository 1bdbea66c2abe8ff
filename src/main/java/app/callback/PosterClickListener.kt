/*
 * Handles the two poster-screen buttons, with type 0 closing the screen and any other value saving
 * the poster. Saving needs a rendered bitmap. Below Android 10, it launches imagePickerLauncher
 * with a file name built from the digits of the invite code. From Android 10 on, it runs
 * PosterTask type 1 on the activity's executor.
 */
package app.callback

import android.os.Build
import android.view.View
import app.util2.AppUtils
import com.obdavio.qinghuan.invite.InvitationPosterActivity

/**
 * Handles returning to the previous page or saving a poster for InvitationPosterActivity.
 */
class PosterClickListener(
    private val activity: InvitationPosterActivity,
    private val type: Int
) : View.OnClickListener {
    override fun onClick(view: View) {
        when (type) {
            0 -> activity.finish()
            else -> {
                // If the poster has not been rendered yet, the tap is ignored.
                val poster = activity.posterBitmap ?: return
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    activity.imagePickerLauncher.launch(
                        "清欢邀请海报_${AppUtils.extractDigits(activity.inviteCode)}.png"
                    )
                } else {
                    activity.executor.execute(PosterTask(activity, poster, 1))
                }
            }
        }
    }
}
