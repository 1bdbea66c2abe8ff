/*
 * Handles clicks on the profile screen, with the action chosen by mode. Mode 0 opens a "manage"
 * dialog listing three items, whose selection is handled by DialogClickListener with mode 3. Mode
 * 1 closes the screen, mode 2 opens profile editing, and any other mode opens the album screen.
 * The same listener class is meant to be created once per view, each with its own mode.
 */
package app.profile

import android.content.Intent
import android.view.View
import app.actions.DialogClickListener
import app.ui.widget.DialogSpec
import app.ui.widget.StyledDialog
import com.obdavio.qinghuan.profile.AlbumActivity
import com.obdavio.qinghuan.profile.MyProfileActivity
import com.obdavio.qinghuan.profile.ProfileEditActivity

internal class MyProfileClickListener(
    private val activity: MyProfileActivity,
    private val mode: Int,
) : View.OnClickListener {
    override fun onClick(v: View) {
        when (mode) {
            0 -> {
                // The same array is both the dialog's list content and the argument given to
                // DialogClickListener. Reordering or changing these items therefore affects both
                // places together.
                val items = arrayOf("编辑资料", "相册管理", "身份认证")
                StyledDialog(
                    activity,
                    DialogSpec(
                        "管理我的主页",
                        null,
                        null,
                        items as Array<CharSequence>,
                        -1,
                        DialogClickListener(items, activity, 3),
                        null,
                        null,
                        "取消",
                        null,
                        true,
                        true,
                        null,
                    ),
                ).show()
            }
            // Finishing the activity returns to whatever screen launched it.
            1 -> activity.finish()
            2 -> activity.startActivity(Intent(activity, ProfileEditActivity::class.java))
            else -> activity.startActivity(Intent(activity, AlbumActivity::class.java))
        }
    }
}
