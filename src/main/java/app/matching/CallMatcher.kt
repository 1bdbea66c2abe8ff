package app.matching

import app.call2.CallMode
import com.obdavio.qinghuan.network.RealtimeCall

/** Whether a server call is the one a create asked for. */
object CallMatcher {
    /** The call runs from [ownerUserId] to [targetUserId] in [mode] ("voice" / "video" on the wire). */
    fun modeMatches(call: RealtimeCall, ownerUserId: String, targetUserId: String, mode: CallMode): Boolean =
        call.callerUserId == ownerUserId && call.calleeUserId == targetUserId &&
            call.mode == mode.name.lowercase()
}
