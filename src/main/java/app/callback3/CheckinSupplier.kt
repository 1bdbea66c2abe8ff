/*
 * Supplies check-in objects and actions by kind: 0 builds a QinghuanApiClient, 1 builds an
 * AuthSessionStore, and any other kind starts a claim. A claim starts only when none is in
 * progress and there is gold to claim, and it reuses a pending request id before creating a new
 * UUID.
 */
package app.callback3

import app.auth.AuthSessionStore
import com.obdavio.qinghuan.assets.CheckinActivity
import com.obdavio.qinghuan.network.QinghuanApiClient
import java.util.UUID

class CheckinSupplier(
    private val activity: CheckinActivity,
    private val kind: Int,
) : () -> Any {
    override fun invoke(): Any = when (kind) {
        0 -> QinghuanApiClient(activity)
        1 -> AuthSessionStore(activity)
        else -> {
            // A null status counts as not checked in here, but on the next line it counts as zero
            // claimable gold, so no claim starts before status has loaded.
            if (!activity.claiming && activity.status?.checkedIn != true) {
                if ((activity.status?.claimableGold ?: 0) > 0) {
                    // Setting claiming before the request blocks a second tap until
                    // CheckinResultCallback clears the flag.
                    activity.claiming = true
                    activity.notice = ""
                    activity.renderContent()
                    val checkinMessage = activity.claimRequestId
                        ?: UUID.randomUUID().toString().also { activity.claimRequestId = it }
                    activity.apiClient.claimCheckin(
                        checkinMessage,
                        CheckinResultCallback(activity, 1),
                    )
                }
            }
            Unit
        }
    }
}
