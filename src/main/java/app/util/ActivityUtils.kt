package app.util

import android.app.Activity
import android.content.Context
import androidx.appcompat.app.AlertDialog
import app.endpoint.EndpointValidation
import app.network.TrustedHostConfig
import app.settings.ActionClickListener
import app.ui.widget.PermissionType

/**
 * The app's API endpoint (the setting kept by lf.ActivityUtils) and the permission explanation
 * shown before a system permission prompt.
 */
internal object ActivityUtils {
    fun currentEndpoint(context: Context): EndpointValidation = lf.ActivityUtils.currentEndpoint(context)

    fun resolveEndpoint(context: Context): EndpointValidation = currentEndpoint(context)

    fun trustedEndpoint(context: Context): EndpointValidation = currentEndpoint(context)

    /** The origin uploaded media must come from, for TrustedQinghuanUrlPolicy. */
    fun hostConfig(context: Context): TrustedHostConfig = lf.ActivityUtils.hostConfig(context)

    /**
     * Explains why the permission is needed; "继续" then runs onProceed, which makes the system
     * request, while "暂不" leaves everything as it is.
     */
    @JvmStatic
    fun requestPermission(activity: Activity, type: PermissionType, onProceed: () -> Any?) {
        if (activity.isFinishing || activity.isDestroyed) return
        AlertDialog.Builder(activity)
            .setTitle(type.title)
            .setMessage(type.message)
            .setPositiveButton("继续", ActionClickListener(0, onProceed))
            .setNegativeButton("暂不", null)
            .show()
    }
}
