/*
 * Handles settings-screen clicks: kind 0 closes the activity, and any other kind shows a logout
 * confirmation dialog.
 */
package app.settings

import android.view.View
import app.callback.DialogClickHandler
import app.ui.widget.DialogSpec
import app.ui.widget.StyledDialog
import com.obdavio.qinghuan.settings.SettingsActivity

internal class SettingsClickListener(
    private val activity: SettingsActivity,
    private val kind: Int
) : View.OnClickListener {
    /**
     * Only the confirm button has a handler, DialogClickHandler with the activity and 7. The
     * cancel button's handler is null.
     */
    override fun onClick(view: View) = when (kind) {
        0 -> activity.finish()
        else -> StyledDialog(
            activity,
            DialogSpec(
                "退出登录",
                "确定退出当前清欢账号吗？",
                null,
                null,
                -1,
                null,
                "退出",
                DialogClickHandler(activity, 7),
                "取消",
                null,
                true,
                true,
                null
            )
        ).show()
    }
}
