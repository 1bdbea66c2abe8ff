/*
 * Click handler for NearbyActivity whose behavior is fixed by the action code given at
 * construction: 0 finishes the activity, and any other value goes after location access. If the
 * activity reports the location permission as permanently denied, a cancelable dialog is shown
 * whose positive button is handled by DialogClickHandler with code 5. Otherwise ActivityUtils
 * requests the location permission directly, with ActionHandler using code 2.
 */
package sollatix

import android.view.View
import app.callback.DialogClickHandler
import com.obdavio.qinghuan.people.NearbyActivity
import app.util.ActivityUtils
import app.ui.widget.DialogSpec
import app.ui.widget.PermissionType
import app.ui.widget.StyledDialog

internal class NearbyClickListener(
    private val activity: NearbyActivity,
    private val action: Int
) : View.OnClickListener {

    override fun onClick(v: View?) {
        when (action) {
            0 -> activity.finish()
            else -> {
                if (activity.isLocationPermanentlyDenied()) {
                    StyledDialog(
                        activity,
                        DialogSpec(
                            title = "需要位置权限",
                            message = "位置权限已被关闭，请在系统设置中允许清欢访问位置后再使用附近。",
                            customView = null, items = null, singleChoiceIndex = -1, itemListener = null,
                            positiveLabel = "前往设置",
                            positiveListener = DialogClickHandler(activity, 5),
                            negativeLabel = "取消", negativeListener = null,
                            cancelable = true, cancelableOnTouchOutside = true, cancelListener = null,
                        ),
                    ).show()
                } else {
                    ActivityUtils.requestPermission(activity, PermissionType.LOCATION, ActionHandler(activity, 2))
                }
            }
        }
    }
}
