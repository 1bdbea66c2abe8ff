/*
 * Keeps a weak reference to the activity now in the foreground. Resume stores it and passes it to
 * CurrentActivityHolder.track; pause or destroy clears it only while it still points at that same
 * activity.
 */
package app.auth

import android.app.Activity
import android.app.Application
import android.os.Bundle
import java.lang.ref.WeakReference

class ActivityLifecycleTracker : Application.ActivityLifecycleCallbacks {
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
    override fun onActivityStarted(activity: Activity) = Unit
    override fun onActivityResumed(activity: Activity) {
        CurrentActivityHolder.currentActivity = WeakReference(activity)
        CurrentActivityHolder.track(activity)
    }

    override fun onActivityPaused(activity: Activity) {
        // The identity check stops a late pause of an older activity from wiping the reference a
        // newer activity set when it resumed.
        if (CurrentActivityHolder.currentActivity.get() === activity) CurrentActivityHolder.currentActivity.clear()
    }

    override fun onActivityStopped(activity: Activity) = Unit
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
    override fun onActivityDestroyed(activity: Activity) {
        if (CurrentActivityHolder.currentActivity.get() === activity) CurrentActivityHolder.currentActivity.clear()
    }

}
