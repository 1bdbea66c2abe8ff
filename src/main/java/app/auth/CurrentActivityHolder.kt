package app.auth

import android.app.Activity
import java.lang.ref.WeakReference

/** The activity most recently resumed, held weakly so it is never kept alive. */
object CurrentActivityHolder {
    @Volatile
    var currentActivity: WeakReference<Activity> = WeakReference(null)

    /** Makes activity the current one unless it already is. */
    fun track(activity: Activity) {
        if (currentActivity.get() !== activity) currentActivity = WeakReference(activity)
    }
}
