package app.feed

import app.auth.AuthSessionStore
import callstate.PendingCallSnapshot
import com.obdavio.qinghuan.main.MainActivity
import com.obdavio.qinghuan.network.ApiFailure
import com.obdavio.qinghuan.network.ApiResult
import com.obdavio.qinghuan.network.PendingRealtimeCall
import session.UserScopedSession
import support.CallAdoptionRecord

/**
 * The main screen's periodic pending-call poll (MainTimerTask kind 1): dropped when a newer poll
 * took over or the signed-in session changed; a call the server still holds is stored for
 * recovery and handed to applyRecoveredCall. The next poll is scheduled with the backoff, which
 * a success resets and a failure steps up.
 */
internal class RealtimeCallCallback(
    private val activity: MainActivity,
    private val request: Long,
    private val session: UserScopedSession,
    private val sessionStore: AuthSessionStore,
    private val record: CallAdoptionRecord?,
    private val userId: Long,
    private val snapshot: PendingCallSnapshot,
    private val callId: String?,
) : (ApiResult<PendingRealtimeCall>) -> Unit {
    override fun invoke(result: ApiResult<PendingRealtimeCall>) {
        if (!activity.messagesRequest.complete(request)) return
        activity.messagesRefreshBusy = false
        if (!session.matchesSession(sessionStore)) return
        when (result) {
            is ApiResult.Success -> {
                activity.refreshBackoffStep = 0
                val call = result.value.call
                if (call != null && activity.recoveryStore().saveCallState(userId, call)) {
                    activity.recoveryStore().loadDescriptor(userId)?.let { descriptor ->
                        // Its room is current, as refreshCallRecovery makes it, so the offer's 继续通话 goes on.
                        activity.activeRoomId = descriptor.roomId
                        activity.applyRecoveredCall(userId, descriptor, call, snapshot, record)
                    }
                }
            }
            is ApiResult.Failure -> {
                if (result.error is ApiFailure.Unauthorized) {
                    activity.handleRecoveryFailure(result.error)
                    return
                }
                activity.refreshBackoffStep++
            }
        }
        activity.scheduleNavRefresh()
    }
}
