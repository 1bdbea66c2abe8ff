package app.ui

import android.app.Activity

/** Activity state checks. */
object ActivityUtils {
    /** True once the activity is finishing or destroyed, so it must not be used any more. */
    @JvmStatic
    fun isDestroyed(activity: Activity): Boolean = activity.isFinishing || activity.isDestroyed
}
