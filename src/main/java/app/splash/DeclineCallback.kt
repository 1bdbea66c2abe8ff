package app.splash

import com.obdavio.qinghuan.SplashActivity

/**
 * The consent dialog's two other callbacks. Kind 0 is the decline button: without consent the app
 * is left. Any other kind runs once the dialog is on screen: an automatic launch that was still
 * pending is dropped, so only the user's choice moves on.
 */
class DeclineCallback(val activity: SplashActivity, val kind: Int) : () -> Unit {
    override fun invoke() {
        when (kind) {
            0 -> activity.finishAffinity()
            else -> {
                activity.mainHandler.removeCallbacks(activity.launchRunnable)
                activity.launchScheduled = false
            }
        }
    }
}
