package app.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import app.wrapper.ScanFilter
import app.wrapper.SelectorConfigManager
import com.luck.picture.lib.permissions.PermissionResultCallback

/**
 * Base of the picker's host fragments: inflates the subclass's layout, holds the picker
 * configuration in use and reports the answer to a runtime permission request (code 10086, asked
 * by AppHelper.requestPermissionsIfNeeded) to [permissionCallback].
 */
abstract class PermissionFragment : Fragment() {
    /** Set just before the request; called once with the answer. */
    @JvmField
    var permissionCallback: PermissionResultCallback? = null

    /** The picker configuration this fragment was opened with (the newest queued one). */
    @JvmField
    var ringtonePulseRunnable: ScanFilter = SelectorConfigManager.getInstance().getConfig()

    /** Set once the view is gone, so a late permission answer is not acted on. */
    @JvmField
    var pendingPermissionAction: Boolean = false

    abstract fun getLayoutId(): Int

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(getLayoutId(), container, false)

    /** Called with the requested permissions once the user has answered. */
    open fun onPermissionsResult(permissions: Array<String>) {}

    /** This fragment shows no permission explanation of its own; subclasses that do hide it here. */
    open fun hidePermissionTip() {}

    /** Leaves this fragment: it was added to the back stack by AppUtils.showFragment. */
    open fun finishFragment() {
        if (isAdded && !parentFragmentManager.isStateSaved) parentFragmentManager.popBackStack()
    }

    @Deprecated("Deprecated in Java")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != 10086) return
        val callback = permissionCallback ?: return
        permissionCallback = null
        if (pendingPermissionAction) return
        if (grantResults.isNotEmpty() && grantResults.all { it == 0 }) callback.onGranted() else callback.onDenied()
    }
}
