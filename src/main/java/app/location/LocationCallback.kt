package app.location

import android.content.Context
import app.fragment.PermissionFragment
import com.luck.picture.lib.permissions.PermissionResultCallback
import com.obdavio.qinghuan.network.AppVersionInfo

/**
 * Two jobs under one name: with a context it tells whether an offered forced update was already
 * installed (then its gate is not shown again); with a picker fragment it receives that
 * fragment's permission answer and hands it on to onPermissionsResult.
 */
class LocationCallback private constructor(
    private val context: Context?,
    private val fragment: PermissionFragment?,
    private val permissions: Array<String>,
    @JvmField val kind: Int,
    @JvmField val flag: Boolean,
) : PermissionResultCallback {

    constructor(context: Context) : this(context, null, emptyArray(), 0, false)

    constructor(fragment: PermissionFragment, permissions: Array<String>, kind: Int, flag: Boolean) :
        this(null, fragment, permissions, kind, flag)

    /** True when this forced update was already handed to the installer and installed. */
    fun isBlocked(info: AppVersionInfo): Boolean =
        install.LocationCallback(requireNotNull(context)).isInstalled(info)

    override fun onGranted() {
        fragment?.onPermissionsResult(permissions)
    }

    override fun onDenied() {
        fragment?.onPermissionsResult(permissions)
    }
}
