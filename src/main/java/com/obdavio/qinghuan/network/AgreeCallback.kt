package com.obdavio.qinghuan.network

import android.content.Context
import app.call2.VerifiedCall
import app.device.AppHelper
import app.settings.ParamSpec
import com.obdavio.qinghuan.SplashActivity
import com.obdavio.qinghuan.settings.BeautySettingsActivity
import com.obdavio.qinghuan.system.SystemGateActivity
import update.AccostCallback
import update.UpdateDownloads

/**
 * A no-argument action whose work depends on kind; first and second carry its inputs.
 * 13: the privacy consent was agreed on the splash screen (first: the consent repository, second:
 * the activity). 12: the forced-update gate's action button (first: the activity, second: its gate).
 * 18: a call sync verified a ringing incoming call while the same session holds (first: a context,
 * second: the VerifiedCall): the incoming call screen opens for it, without answering.
 * 6: a beauty item tapped on the beauty screen (first: the activity, second: its ParamSpec): it
 * becomes the selected item, whose slider shows.
 */
class AgreeCallback(val first: Any?, val second: Any?, val kind: Int) : () -> Unit {
    override fun invoke() {
        when (kind) {
            13 -> {
                val activity = second as SplashActivity
                // The version the launch checks require; commit so the checks below read it.
                activity.getSharedPreferences("qinghuan_privacy_consent_v1", Context.MODE_PRIVATE)
                    .edit()
                    .putInt("accepted_version", 6)
                    .putLong("accepted_at", System.currentTimeMillis())
                    .commit()
                activity.consentDialog = null
                activity.startLaunchChecks()
            }

            12 -> {
                val activity = first as SystemGateActivity
                if (second as AccostCallback? == AccostCallback.UPDATE_REQUIRED) {
                    UpdateDownloads.startOrInstall(activity)
                } else {
                    activity.finish()
                }
            }

            18 -> {
                val context = first as Context
                val verified = second as VerifiedCall
                AppHelper.launchIncomingCall(context, verified.call, false)
            }

            6 -> {
                val activity = first as BeautySettingsActivity
                activity.saveScrollPosition()
                activity.selectedId = (second as ParamSpec).index
                activity.refreshBottomPanel()
            }

            else -> throw IllegalArgumentException("AgreeCallback kind $kind")
        }
    }
}
