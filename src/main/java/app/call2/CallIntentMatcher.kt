package app.call2

import com.obdavio.qinghuan.network.RealtimeCall

/** Checks a locally stored call create against its own rules and against the server's call. */
object CallIntentMatcher {
    private val requestIdPattern = Regex("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")
    private val userIdPattern = Regex("[1-9][0-9]{0,9}")

    @JvmStatic
    fun valid(pending: PendingRealtimeCallCreate): Boolean =
        requestIdPattern.matches(pending.requestId) &&
            userIdPattern.matches(pending.targetUserId) &&
            (pending.mode == "voice" || pending.mode == "video") &&
            pending.startedAtSeconds > 0L

    /** The server's call is the one this user created: caller is the user, callee and mode match. */
    @JvmStatic
    fun matches(pending: PendingRealtimeCallCreate, userId: Long, call: RealtimeCall): Boolean =
        call.callerUserId == userId.toString() &&
            call.calleeUserId == pending.targetUserId &&
            call.mode == pending.mode
}
