// Obfuscated name of androidx.core's AppOpsManagerCompat API 29 helpers (R8), as far as the app uses
// them: the app-ops service, a non-throwing op check for a uid and package, the context's op package.
package compat

import android.app.AppOpsManager
import android.content.Context

object AppOpsApi29 {
    @JvmStatic
    fun getAppOpsManager(context: Context): AppOpsManager? = context.getSystemService(AppOpsManager::class.java)

    /** MODE_IGNORED (1) when there is no app-ops service, as androidx answers. */
    @JvmStatic
    fun checkOpNoThrow(appOpsManager: AppOpsManager?, op: String, uid: Int, packageName: String?): Int {
        if (appOpsManager == null || packageName == null) return AppOpsManager.MODE_IGNORED
        return appOpsManager.checkOpNoThrow(op, uid, packageName)
    }

    @JvmStatic
    fun getOpPackageName(context: Context): String = context.opPackageName
}
