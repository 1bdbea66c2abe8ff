package screens

import app.auth.AuthSessionStore
import callstate.PendingCallSnapshot
import com.obdavio.qinghuan.main.MainActivity
import com.obdavio.qinghuan.network.ApiFailure
import com.obdavio.qinghuan.network.ApiResult
import com.obdavio.qinghuan.network.RealtimeCall
import session.UserScopedSession

/**
 * The main screen's room status answer: dropped when a newer lookup took over or the session it
 * was asked for is gone (an Unauthorized answer with no session left still passes), otherwise
 * handed to onResult with the pending-create snapshot taken before the request.
 */
class RealtimeCallStateCallback(
    private val activity: MainActivity,
    private val request: Long,
    private val session: UserScopedSession,
    private val sessionStore: AuthSessionStore,
    private val onResult: Function2<*, *, *>,
    private val snapshot: PendingCallSnapshot
) : (Any?) -> Unit {
    constructor(
        activity: MainActivity,
        request: Long,
        sessionStore: AuthSessionStore,
        session: UserScopedSession,
        onResult: Function2<*, *, *>,
        snapshot: PendingCallSnapshot
    ) : this(activity, request, session, sessionStore, onResult, snapshot)

    @Suppress("UNCHECKED_CAST")
    override fun invoke(value: Any?) {
        val result = value as ApiResult<RealtimeCall>
        if (!activity.roomStatusRequest.complete(request)) return
        activity.roomLookupInFlight = false
        val current = sessionStore.loadSession()
        val sameSession = current != null && current.user.id == session.userId && current.token == session.token
        val sessionEnded = result is ApiResult.Failure && result.error is ApiFailure.Unauthorized && current == null
        if (!sameSession && !sessionEnded) return
        (onResult as (ApiResult<RealtimeCall>, PendingCallSnapshot) -> Unit)(result, snapshot)
    }
}
