/*
 * Click handler for the profile screen: mode 0 closes the activity, and any other mode opens a
 * one-item dialog for reporting the loaded profile.
 */
package sollatix

import android.view.View
import com.obdavio.qinghuan.people.UserProfileActivity
import app.actions.DialogClickListener
import app.ui.widget.DialogSpec
import app.ui.widget.StyledDialog

class ProfileMenuClickListener(val host: UserProfileActivity, val mode: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (mode) {
            0 -> {
                host.finish()
            }

            else -> {
                // Without a loaded profile the click does nothing, because the dialog item needs
                // its display name.
                val target = host.profile ?: return
                val items = arrayOf<CharSequence>("举报${target.displayName}")
                val listener = DialogClickListener(host, target, 1)
                StyledDialog(
                    host, DialogSpec(
                        "更多操作", null, null, items, -1, listener,
                        null, null, "取消", null, true, true, null
                    )
                ).show()
            }
        }
    }
}
