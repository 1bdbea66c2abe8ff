/*
 * Keeps a weak handle on the most recently resumed activity and uses it to bring a stored call
 * back to the front. While restorePending is true and pendingCall is set, each resumed activity
 * other than CallActivity has c_2.x run with the pending mode. resumeCall then launches the call
 * screen from the tracked activity, and a resumed CallActivity detaches the view held in c_2.a.
 */
package app.call2

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import app.device.AppHelper
import app.tasks.UiActionRef
import com.bumptech.glide.c_2
import com.obdavio.qinghuan.call.CallActivity
import java.lang.ref.WeakReference

object CallActivityTracker : Application.ActivityLifecycleCallbacks {

    var currentActivity: WeakReference<Activity?>? = null
    var pendingCall: CallIntentState2? = null
    var restorePending = false

    fun resumeCall() {
        pendingCall?.let { intent ->
            val mode = intent.mode
            val personId = intent.personId
            val roomId = intent.roomId
            // The flag is dropped before launching, so the restore ends even when no activity is
            // tracked; pendingCall itself is kept.
            restorePending = false
            c_2.a?.parent.let { it as? ViewGroup }
                ?.removeView(c_2.a)
            val activity = currentActivity?.get()
            if (activity != null) {
                // A known room goes through AppHelper.createCallIntent; with a blank room id
                // CallActivity opens for the person alone, and SINGLE_TOP with REORDER_TO_FRONT
                // reuses an existing CallActivity instead of stacking another.
                val targetIntent = if (roomId.isNotBlank()) {
                    AppHelper.createCallIntent(activity, personId, roomId, mode)
                } else {
                    Intent(activity, CallActivity::class.java)
                        .putExtra("person_id", personId)
                        .putExtra("mode", mode.name)
                        .addFlags(
                            Intent.FLAG_ACTIVITY_SINGLE_TOP or
                                Intent.FLAG_ACTIVITY_REORDER_TO_FRONT,
                        )
                }
                activity.startActivity(targetIntent)
                // Zero animation resources switch screens with no transition.
                activity.overridePendingTransition(0, 0)
            }
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityDestroyed(activity: Activity) {
        // Identity check, so destroying an older activity after a newer one resumed leaves the
        // newer one tracked.
        if (currentActivity?.get() === activity) {
            currentActivity = null
        }
    }

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivityResumed(activity: Activity) {
        currentActivity = WeakReference(activity)
        if (activity is CallActivity) {
            c_2.a?.parent.let { it as? ViewGroup }
                ?.removeView(c_2.a)
        } else if (restorePending) {
            pendingCall?.let {
                c_2.x(activity, it.mode, UiActionRef(13))
            }
        }
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityStarted(activity: Activity) {}

    override fun onActivityStopped(activity: Activity) {}
}
