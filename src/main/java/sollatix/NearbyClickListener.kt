package sollatix

import android.view.View
import app.callback.DialogClickHandler
import com.obdavio.qinghuan.people.NearbyActivity
import lf.ActivityUtils
import app.ui.widget.DialogSpec
import app.ui.widget.PermissionKind
import app.ui.widget.StyledDialog

internal class NearbyClickListener(
    private val activity: NearbyActivity,
    private val action: Int
) : View.OnClickListener {

    /**
     * Action 0 closes the screen; any other value goes to the location flow. When location is
     * permanently denied, the system no longer shows its prompt, so a dialog sends the user to
     * settings instead.
     */
    override fun onClick(v: View?) {
        when (action) {
            0 -> activity.finish()
            else -> {
                if (activity.isLocationPermanentlyDenied()) {
                    StyledDialog(
                        activity,
                        DialogSpec(
                            title = "需要位置权限",
                            body = "位置权限已被关闭，请在系统设置中允许清欢访问位置后再使用附近。",
                            primaryText = "前往设置",
                            onPrimary = DialogClickHandler(activity, 5),
                            secondaryText = "取消",
                            cancelable = true,
                        ),
                    ).show()
                } else {
                    ActivityUtils.requestPermission(activity, PermissionKind.LOCATION, ActionHandler(activity, 2))
                }
            }
        }
    }
}
