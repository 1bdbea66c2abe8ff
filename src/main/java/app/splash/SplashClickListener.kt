/*
 * Click handler for the splash screen, with action choosing the behavior: 0 is the main button, 1
 * opens one legal document by title and any other value opens the other.
 */
package app.splash

import android.content.Context
import android.view.View
import android.widget.Toast
import app.auth.LegalLinks
import com.obdavio.qinghuan.SplashActivity

class SplashClickListener(val activity: SplashActivity, val action: Int) :
    View.OnClickListener {

    override fun onClick(view: View) {
        when (action) {
            // When login is needed and the activity is resumed, an accepted_version under the
            // threshold shows the consent dialog, otherwise launch checks start; in any other
            // state the click restarts any pending purge recovery or cache cleanup and shows a
            // toast.
            0 -> if (activity.needsLogin && activity.resumed) {
                if (activity.getSharedPreferences(
                        "qinghuan_privacy_consent_v1",
                        Context.MODE_PRIVATE
                    ).getInt("accepted_version", 0) < 6
                ) activity.showConsentDialog() else activity.startLaunchChecks()
            } else {
                if (activity.purgeRecovering) {
                    activity.startAccountPurgeRecovery()
                }
                if (activity.cacheCleanupPending) {
                    activity.startCacheCleanup()
                }
                // The toast text depends on whether a retry was started above.
                val message = if (activity.purgeRecovering || activity.cacheCleanupPending) {
                    "正在重试清理旧的本机数据"
                } else {
                    "正在清理旧的本机数据，请稍候"
                }
                // Duration 1 is Toast.LENGTH_LONG.
                Toast.makeText(activity, message, 1).show()
            }

            1 -> LegalLinks.openLegalByTitle(activity, "服务协议", null)
            else -> LegalLinks.openLegalByTitle(activity, "隐私政策", null)
        }
    }
}
