/*
 * Handles one API result for MainActivity, choosing the branch by mode: 0 for the version check, 1
 * for discovery, any other value for startup. Each branch first passes requestId to its request's
 * complete call; branches 0 and 1 stop there when that call returns false.
 */
package app.feed

import android.os.SystemClock
import androidx.lifecycle.Lifecycle
import app.location.LocationCallback
import app.util.CommonUtils.Companion.buildForceUpdateIntent
import com.obdavio.qinghuan.main.MainActivity
import com.obdavio.qinghuan.network.ApiResult
import com.obdavio.qinghuan.network.AppVersionInfo
import com.obdavio.qinghuan.network.AppVersionRules

internal class MainActivityCallback(
    private val activity: MainActivity,
    private val requestId: Long,
    private val mode: Int
) : (ApiResult<*>) -> Unit {
    override fun invoke(result: ApiResult<*>) {
        when (mode) {
            0 -> {
                if (!activity.versionRequest.complete(requestId) ||
                    activity.versionCheckDisabled ||
                    activity.isFinishing
                ) return
                // A response that arrives while the activity is not resumed is dropped, and
                // lastVersionCheck is reset to 0.
                if (!activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                    activity.lastVersionCheck = 0L
                    return
                }
                val response = (result as? ApiResult.Success<*>)?.value as AppVersionInfo? ?: return
                val shouldForceUpdate = AppVersionRules.isValidForceUpdate(response, 9)
                val maintenanceBlocked = shouldForceUpdate && LocationCallback(activity).isBlocked(response)
                if (shouldForceUpdate && !maintenanceBlocked) {
                    // Set before the update screen is launched, so later version results stop at
                    // the check above.
                    activity.versionCheckDisabled = true
                    activity.startActivity(buildForceUpdateIntent(activity, response))
                }
            }
            1 -> {
                if (!activity.discoveryRequest.complete(requestId)) return
                activity.discoveryRequested = false
                if (result is ApiResult.Success) {
                    // Recorded only on success, using the monotonic elapsedRealtime clock;
                    // discoveryRequested is cleared either way.
                    activity.lastDiscoveryFetch = SystemClock.elapsedRealtime()
                }
            }
            else -> {
                activity.startupRequest.complete(requestId)
            }
        }
    }
}
