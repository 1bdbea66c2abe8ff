package support

import android.app.Activity
import android.content.DialogInterface
import app.ui.widget.DialogSpec
import app.ui.widget.StyledDialog
import widget.AppPermission

/** Explains a permission in a dialog; the system request (onRequest) runs only after the user agrees. */
object PermissionFlows {
    @JvmStatic
    fun request(activity: Activity, permission: AppPermission, onRequest: () -> Any?) {
        if (activity.isFinishing || activity.isDestroyed) return
        StyledDialog(
            activity,
            DialogSpec(
                permission.title, permission.reason, null, null, -1, null,
                "去开启", DialogInterface.OnClickListener { _, _ -> onRequest() },
                "暂不", null, true, true, null
            )
        ).show()
    }
}
