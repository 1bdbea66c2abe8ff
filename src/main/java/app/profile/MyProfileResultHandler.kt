/*
 * Applies finished API calls to MyProfileActivity. Each branch first calls complete(requestId) on
 * its own request tracker and stops when that returns false, so results for a request the tracker
 * does not accept change nothing. Next it checks the session before touching stored data. The user
 * and photo branches show a toast on failure and rebind either way. The two settings branches save
 * only on success and then lower the shared settingsRequestCount.
 */
package app.profile

import android.widget.Toast
import app.qinghuan.share.ShareHelper
import com.obdavio.qinghuan.network.ApiResult
import com.obdavio.qinghuan.network.AuthUser
import com.obdavio.qinghuan.network.PhotoPage
import com.obdavio.qinghuan.network.RemoteSollatixSettings
import com.obdavio.qinghuan.network.RemoteStealthSettings
import com.obdavio.qinghuan.profile.MyProfileActivity

/**
 * mode selects the request: 0 current user, 1 album photos, 2 sollatix settings, anything else
 * stealth settings.
 */
internal class MyProfileResultHandler(
    private val activity: MyProfileActivity,
    private val requestId: Long,
    private val mode: Int,
) : (ApiResult<*>) -> Unit {
    override fun invoke(result: ApiResult<*>) {
        when (mode) {
            // Current user refresh.
            0 -> {
                // A rejected id returns before userRequested is reset, so the flag is cleared only
                // by the accepted request.
                if (!activity.userRequest.complete(requestId)) return
                activity.userRequested = false
                // An invalid session returns after the flag reset but before the user is stored or
                // the view is rebound.
                if (!activity.hasValidSession()) return
                when (result) {
                    is ApiResult.Success -> {
                        val user = result.value as AuthUser
                        activity.user = user
                        ShareHelper.syncAvatarReviewStatus(activity, user)
                        activity.sessionStore.getUser(user)
                        activity.profileStore.saveIfCurrent(user)
                    }
                    is ApiResult.Failure -> Toast.makeText(
                        activity,
                        "认证状态同步失败：" + result.error.userMessage,
                        Toast.LENGTH_LONG,
                    ).show()
                }
                // The profile is rebound after both success and failure, so the screen always
                // reflects whatever user is currently held.
                activity.bindProfile()
            }
            // Album cover photos, de-duplicated by id.
            1 -> {
                if (!activity.photoRequest.complete(requestId)) return
                activity.photosSyncing = false
                if (!activity.hasValidSession()) return
                when (result) {
                    is ApiResult.Success -> {
                        activity.photos.clear()
                        val seenIds = mutableSetOf<Any?>()
                        // seenIds.add returns false for an id already in the set, so only the
                        // first photo per id is kept. For example, ids [a, b, a] give two photos,
                        // a then b.
                        activity.photos.addAll((result.value as PhotoPage).photos.filter { seenIds.add(it.id) })
                    }
                    is ApiResult.Failure -> Toast.makeText(
                        activity,
                        "相册封面同步失败：" + result.error.userMessage,
                        Toast.LENGTH_LONG,
                    ).show()
                }
                activity.bindProfile()
            }
            2 -> {
                if (!activity.sollatixSettingsRequest.complete(requestId)) return
                // Returning here skips the counter decrement below, so settingsRequestCount keeps
                // its value for this request.
                if (!activity.hasValidSession()) return
                if (result is ApiResult.Success) {
                    activity.socialStore.saveSollatixSettings(activity.sessionId, result.value as RemoteSollatixSettings)
                }
                // The counter drops on failure as well as success and is clamped at zero. A count
                // of 0 stays 0 instead of reaching -1.
                activity.settingsRequestCount = (activity.settingsRequestCount - 1).coerceAtLeast(0)
                // Unlike the user and photo branches, rebinding is skipped once the activity is
                // finishing or destroyed.
                if (!activity.isFinishing && !activity.isDestroyed) {
                    activity.bindProfile()
                }
            }
            else -> {
                // Stealth settings follow the same steps as sollatix settings.
                if (!activity.stealthSettingsRequest.complete(requestId)) return
                if (!activity.hasValidSession()) return
                if (result is ApiResult.Success) {
                    activity.socialStore.saveStealthSettings(activity.sessionId, result.value as RemoteStealthSettings)
                }
                activity.settingsRequestCount = (activity.settingsRequestCount - 1).coerceAtLeast(0)
                if (!activity.isFinishing && !activity.isDestroyed) {
                    activity.bindProfile()
                }
            }
        }
    }
}
