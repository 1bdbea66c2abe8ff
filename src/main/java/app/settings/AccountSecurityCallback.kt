/*
 * Delivers one API result back to AccountSecurityActivity, choosing the branch by callbackId: 0
 * for the user, 1 for devices, 2 for the cancellation application, and any other id for the
 * overview sync. Each branch first asks its slot to complete requestId and drops the result if the
 * slot refuses, so only the request the slot accepts changes activity state. The branch then
 * clears its loading flag, stores the value or the error, and re-renders unless the activity is
 * finishing or destroyed.
 */
package app.settings

import app.feed.MultiComparator
import com.obdavio.qinghuan.network.AccountCancellationApplication
import com.obdavio.qinghuan.network.AccountSessionPage
import com.obdavio.qinghuan.network.ApiResult
import com.obdavio.qinghuan.network.AuthUser
import com.obdavio.qinghuan.settings.AccountSecurityActivity
import sorting.SortKeyComparator

class AccountSecurityCallback(
    private val activity: AccountSecurityActivity,
    private val requestId: Long,
    private val callbackId: Int
) : (ApiResult<Any>) -> Unit {

    override fun invoke(result: ApiResult<Any>) {
        when (callbackId) {
            LOAD_USER_CALLBACK_ID -> {
                if (!activity.userSlot.complete(requestId)) return
                activity.userLoading = false
                when (result) {
                    is ApiResult.Success -> {
                        // The user is stored on the activity and also passed to
                        // sessionManager.updateUser.
                        activity.authUser = result.value as AuthUser
                        activity.userLoadFailed = false
                        activity.sessionManager.updateUser(result.value as AuthUser)
                    }
                    is ApiResult.Failure -> activity.userLoadFailed = true
                }
                // State is updated even for a closing activity; only the render is skipped.
                if (!activity.isFinishing && !activity.isDestroyed) {
                    activity.render()
                }
            }
            LOAD_DEVICES_CALLBACK_ID -> {
                if (!activity.devicesSlot.complete(requestId)) return
                activity.devicesLoading = false
                when (result) {
                    is ApiResult.Success -> {
                        activity.devices = (result.value as AccountSessionPage).sessions
                            .sortedWith(
                                MultiComparator(SortKeyComparator(11), 4)
                            )
                        val controller =
                            activity.deviceSessionStoreLazy.value as SessionRevokeManager
                        // A pending revoke whose session is no longer in the returned list is
                        // discarded. With pending s2 and returned sessions s1 and s3,
                        // discardPending runs. With no signed-in user, nothing is checked.
                        val activeIds = activity.devices.map {
                            it.sessionId
                        }.toSet()
                        controller.currentUserId()?.let { currentUserId ->
                            val pending = controller.loadPendingRevoke(currentUserId)
                            if (
                                pending != null &&
                                pending.sessionId !in activeIds
                            ) {
                                controller.discardPending(currentUserId)
                            }
                        }
                    }
                    is ApiResult.Failure -> {
                        // A failed load empties the list rather than keeping stale sessions.
                        activity.devices = emptyList()
                        activity.devicesError = result.error.userMessage
                    }
                }
                if (!activity.isFinishing && !activity.isDestroyed) {
                    activity.render()
                }
            }
            LOAD_CANCELLATION_CALLBACK_ID -> {
                if (!activity.cancelSlot.complete(requestId)) return
                activity.cancelLoading = false
                when (result) {
                    is ApiResult.Success -> {
                        activity.cancellationApplication = result.value as AccountCancellationApplication
                        // Success resets the error to empty so that an earlier failure message is
                        // no longer shown.
                        activity.cancellationError = ""
                    }
                    is ApiResult.Failure -> {
                        activity.cancellationError = result.error.userMessage
                    }
                }
                if (!activity.isFinishing && !activity.isDestroyed) {
                    activity.render()
                }
            }
            else -> {
                if (!activity.overviewSlot.complete(requestId)) return
                activity.overviewSyncing = false
                activity.blacklistSyncFailed = result is ApiResult.Failure
                // Only success marks the overview as SYNCED; a failure leaves overviewStatus
                // as it was.
                if (result is ApiResult.Success) {
                    activity.overviewStatus =
                        OverviewStatus.SYNCED
                }
                if (!activity.isFinishing && !activity.isDestroyed) {
                    activity.render()
                }
            }
        }
    }
}

/**
 * File-private ids chosen by the callers; any id outside these three takes the overview branch.
 */
private const val LOAD_USER_CALLBACK_ID = 0
private const val LOAD_DEVICES_CALLBACK_ID = 1
private const val LOAD_CANCELLATION_CALLBACK_ID = 2
