package app.settings

import sollatix.PersonCache
import com.obdavio.qinghuan.network.ApiResult
import com.obdavio.qinghuan.network.BlacklistPage
import com.obdavio.qinghuan.network.RemoteBlacklistEntry
import com.obdavio.qinghuan.network.RemoteNotificationSetting
import com.obdavio.qinghuan.network.RemotePrivacySetting
import com.obdavio.qinghuan.network.TeenagerModeStatus
import com.obdavio.qinghuan.settings.SafetySettingsActivity

/**
 * Receives one load result. Branch 0 is the blacklist, 1 notifications, 2 teenager mode, and any
 * other value privacy.
 */
class SafetyResultHandler(
    private val activity: SafetySettingsActivity,
    private val requestId: Long,
    private val branch: Int,
) : (Any?) -> Unit {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(value: Any?) {
        // Throws if the value is not an ApiResult.
        val result = value as ApiResult<*>
        with(activity) {
            when (branch) {
                // When complete returns false for this request id, the result is ignored and
                // nothing is rendered.
                0 -> if (blacklistRequest.complete(requestId)) {
                    blacklistLoading = false
                    when (result) {
                        is ApiResult.Success -> {
                            val page = result.value as BlacklistPage
                            blacklistEntries.clear()
                            blacklistEntries.addAll(page.entries)
                            PersonCache.cachePeople(page.entries.map(RemoteBlacklistEntry::person))
                            blacklistTotal = page.total
                            blacklistLoaded = true
                            blacklistError = ""
                            blacklistState = LoadState.Success
                        }
                        is ApiResult.Failure -> {
                            // On failure the list and total are emptied, so no old entries remain.
                            blacklistEntries.clear()
                            blacklistTotal = 0
                            blacklistLoaded = false
                            blacklistError = result.error.userMessage
                        }
                    }
                    render()
                }

                1 -> if (notificationRequest.complete(requestId)) {
                    notificationLoading = false
                    when (result) {
                        is ApiResult.Success -> {
                            notificationSetting = result.value as RemoteNotificationSetting
                            notificationError = ""
                        }
                        is ApiResult.Failure -> {
                            // On failure the notification setting is set to null.
                            notificationSetting = null
                            notificationError = result.error.userMessage
                        }
                    }
                    render()
                }

                2 -> if (teenagerRequest.complete(requestId)) {
                    teenagerLoading = false
                    when (result) {
                        is ApiResult.Success -> {
                            val status = result.value as TeenagerModeStatus
                            teenagerStatus = status
                            teenagerEnabled = status.enabled
                            teenagerError = ""
                            applyTeenagerEnabled(status.enabled)
                        }
                        is ApiResult.Failure -> teenagerError = result.error.userMessage
                    }
                    render()
                }

                else -> if (privacyRequest.complete(requestId)) {
                    privacyLoading = false
                    when (result) {
                        is ApiResult.Success -> {
                            val privacy = result.value as RemotePrivacySetting
                            hideCity = privacy.hideCity
                            privacyError = ""
                            applyHideCity(privacy.hideCity)
                        }
                        is ApiResult.Failure -> privacyError = result.error.userMessage
                    }
                    render()
                }
            }
        }
    }
}
