/*
 * Reads this app's own installed package info from the package manager, with no extra flags.
 */
package appinfo

import android.content.Context
import android.content.pm.PackageInfo

object ActivityUtils {
    /** This app's installed package info. */
    @JvmStatic
    fun getPackageInfo(context: Context): PackageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
}
