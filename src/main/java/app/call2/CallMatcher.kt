package app.call2

import com.obdavio.qinghuan.network.RealtimeCall

/** Whether two server answers describe the same realtime call. */
object CallMatcher {
    /** Same room, same caller and callee, same mode. */
    fun matches(current: RealtimeCall, other: RealtimeCall): Boolean =
        current.roomId == other.roomId && current.callerUserId == other.callerUserId &&
            current.calleeUserId == other.calleeUserId && current.mode == other.mode
}
