package screens

import app.auth.AuthSessionStore
import app.call2.CallIntentState
import app.feed.LoadGuardHandler
import callstate.PendingCallSnapshot
import com.obdavio.qinghuan.main.MainActivity
import com.obdavio.qinghuan.network.ApiResult
import com.obdavio.qinghuan.network.RealtimeCallRoom
import session.UserScopedSession

/**
 * The main screen's room status answer, handled by the first commit's LoadGuardHandler: dropped
 * when a newer lookup took over or the session it was asked for is gone (with the store first, an
 * Unauthorized answer with no session left still passes), otherwise handed to onResult with the
 * pending-create snapshot taken before the request.
 */
@Suppress("UNCHECKED_CAST")
class RealtimeCallStateCallback private constructor(private val handler: LoadGuardHandler) : (Any?) -> Unit {
    constructor(activity: MainActivity, request: Long, session: UserScopedSession, sessionStore: AuthSessionStore, onResult: Function2<*, *, *>, snapshot: PendingCallSnapshot) :
        this(LoadGuardHandler(activity, request, session, sessionStore, onResult as LoadGuardCallback, snapshot))

    constructor(activity: MainActivity, request: Long, sessionStore: AuthSessionStore, session: UserScopedSession, onResult: Function2<*, *, *>, snapshot: PendingCallSnapshot) :
        this(LoadGuardHandler(activity, request, sessionStore, session, onResult as LoadGuardCallback, snapshot))

    override fun invoke(value: Any?) {
        handler(value)
    }
}

private typealias LoadGuardCallback = (ApiResult<RealtimeCallRoom?>, CallIntentState) -> Unit
