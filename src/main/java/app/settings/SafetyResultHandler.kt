/*
 * Applies the result of one asynchronous settings request to SafetySettingsActivity's state and
 * redraws the screen. The branch picks the section: 0 is the blacklist, 1 notification settings, 2
 * teenager mode, and any other value privacy. The section's slot must accept requestId through
 * complete before any field changes, so a result the slot rejects is ignored entirely. On success
 * the payload is cast to that section's type; on failure the error's userMessage is stored.
 */
package app.settings

import sollatix.PersonCache
import com.obdavio.qinghuan.network.ApiResult
import com.obdavio.qinghuan.network.BlacklistPage
import com.obdavio.qinghuan.network.RemoteBlacklistEntry
import com.obdavio.qinghuan.network.RemoteNotificationSetting
import com.obdavio.qinghuan.network.RemotePrivacySetting
import com.obdavio.qinghuan.network.TeenagerModeStatus
import com.obdavio.qinghuan.settings.SafetySettingsActivity

class SafetyResultHandler(
    private val activity: SafetySettingsActivity,
    private val requestId: Long,
    private val branch: Int,
) : (Any?) -> Unit {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(value: Any?) {
        // Throws ClassCastException if the callback receives anything other than an ApiResult.
        val result = value as ApiResult<*>
        with(activity) {
            when (branch) {
                0 -> if (blacklistSlot.complete(requestId)) {
                    blacklistLoading = false
                    when (result) {
                        is ApiResult.Success -> {
                            val page = result.value as BlacklistPage
                            // Entries are replaced, not appended, and their people are handed to
                            // PersonCache.
                            blacklistEntries.clear()
                            blacklistEntries.addAll(page.entries)
                            PersonCache.cachePeople(page.entries.map(RemoteBlacklistEntry::person))
                            blacklistedCount = page.total
                            blacklistLimited = true
                            blacklistError = ""
                        }
                        is ApiResult.Failure -> {
                            // A failure empties the list and zeroes the count, unlike the teenager
                            // and privacy branches, which keep their last values.
                            blacklistEntries.clear()
                            blacklistedCount = 0
                            blacklistLimited = false
                            blacklistError = result.error.userMessage
                        }
                    }
                    renderSection()
                }

                1 -> if (notificationSlot.complete(requestId)) {
                    notificationLoading = false
                    when (result) {
                        is ApiResult.Success -> {
                            notificationSetting = result.value as RemoteNotificationSetting
                            notificationError = ""
                        }
                        is ApiResult.Failure -> {
                            // On failure the setting becomes null, discarding any previously
                            // loaded value.
                            notificationSetting = null
                            notificationError = result.error.userMessage
                        }
                    }
                    renderSection()
                }

                2 -> if (teenagerSlot.complete(requestId)) {
                    teenagerLoading = false
                    // Only success touches teenagerStatus and the stored preference; a failure
                    // keeps the previous status and only records the error text.
                    when (result) {
                        is ApiResult.Success -> {
                            val status = result.value as TeenagerModeStatus
                            teenagerStatus = status
                            // The server value overwrites the stored preference and is also passed
                            // to updateTeenagerEnabled.
                            teenagerEnabledPreference = status.enabled
                            teenagerError = ""
                            updateTeenagerEnabled(status.enabled)
                        }
                        is ApiResult.Failure -> teenagerError = result.error.userMessage
                    }
                    renderSection()
                }

                else -> if (privacySlot.complete(requestId)) {
                    privacyLoading = false
                    // A failure leaves hideCityPreference as it was and only sets privacyError.
                    when (result) {
                        is ApiResult.Success -> {
                            val privacy = result.value as RemotePrivacySetting
                            hideCityPreference = privacy.hideCity
                            privacyError = ""
                            updateHideCity(privacy.hideCity)
                        }
                        is ApiResult.Failure -> privacyError = result.error.userMessage
                    }
                    // renderSection runs only for results that passed the slot check.
                    renderSection()
                }
            }
        }
    }
}
