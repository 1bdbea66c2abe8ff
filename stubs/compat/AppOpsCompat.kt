// Obfuscated name of androidx.core's AppOpsManagerCompat (R8), as far as the app uses it: the app op
// of a permission, the app-ops service, a non-throwing proxy note for a package.
package compat

import android.app.AppOpsManager
import android.content.Context
import androidx.core.app.AppOpsManagerCompat
import androidx.core.content.ContextCompat

object AppOpsCompat {
    @JvmStatic
    fun permissionToOp(permission: String): String? = AppOpsManagerCompat.permissionToOp(permission)

    @JvmStatic
    fun <T : Any> getSystemService(context: Context, serviceClass: Class<T>): T? = ContextCompat.getSystemService(context, serviceClass)

    /** MODE_IGNORED (1) when there is no app-ops service, as androidx answers. */
    @JvmStatic
    fun noteOp(appOpsManager: AppOpsManager?, op: String, packageName: String?): Int {
        if (appOpsManager == null || packageName == null) return AppOpsManager.MODE_IGNORED
        return appOpsManager.noteProxyOpNoThrow(op, packageName)
    }
}
