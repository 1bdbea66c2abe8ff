package com.obdavio.qinghuan.network

import android.content.Context
import app.call2.VerifiedCall
import app.device.AppHelper
import app.settings.ParamSpec
import app.settings.PendingNotificationSetting
import app.settings.PendingPrivacySetting
import app.settings.PendingPrivacyStore
import app.settings.PrivacySettingsRepository
import app.settings.ResultCallback
import app.settings.SettingsResultCallback
import com.obdavio.qinghuan.SplashActivity
import com.obdavio.qinghuan.settings.BeautySettingsActivity
import com.obdavio.qinghuan.settings.SafetySettingsActivity
import com.obdavio.qinghuan.system.SystemGateActivity
import update.AccostCallback
import update.UpdateDownloads
import java.util.Locale
import java.util.UUID

/**
 * A no-argument action whose work depends on kind; first and second carry its inputs.
 * 13: the privacy consent was agreed on the splash screen (first: the consent repository, second:
 * the activity). 12: the forced-update gate's action button (first: the activity, second: its gate).
 * 18: a call sync verified a ringing incoming call while the same session holds (first: a context,
 * second: the VerifiedCall): the incoming call screen opens for it, without answering.
 * 6: a beauty item tapped on the beauty screen (first: the activity, second: its ParamSpec): it
 * becomes the selected item, whose slider shows.
 * 7: the safety settings' retry button resubmits the stored notification request (first: the
 * activity, second: the PendingNotificationSetting). 8: the privacy toggle sends the opposite of the
 * shown hide-city value (first: the activity, second: that value); a request still waiting for the
 * server is sent again as it stands, with its id.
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

            7 -> (first as SafetySettingsActivity).saveNotificationSetting((second as PendingNotificationSetting).setting)

            8 -> {
                val activity = first as SafetySettingsActivity
                if (activity.privacySubmitting) return
                activity.privacySubmitting = true
                activity.privacyError = ""
                activity.renderSection()
                val repository = activity.privacyRepository
                val callback = SettingsResultCallback(activity, 1)
                val userId = repository.currentUserId() ?: return callback(ApiResult.Failure(ApiFailure.Unauthorized()))
                synchronized(PrivacySettingsRepository.lock) { PrivacySettingsRepository.pendingRequests.add(userId) }
                val request = repository.loadPrivacySetting(userId)
                    ?: PendingPrivacySetting(UUID.randomUUID().toString().lowercase(Locale.ROOT), !(second as Boolean))
                        .also { PendingPrivacyStore(activity).saveEncrypted(userId, it) }
                repository.apiClient.savePrivacySetting(
                    request.requestId,
                    request.hideCity,
                    ResultCallback(request, repository, userId, request.requestId, callback, 1),
                )
            }

            else -> throw IllegalArgumentException("AgreeCallback kind $kind")
        }
    }
}
