package callstate

import app.call2.hasValidTerminalClaim
import app.call2.isRecoverableRealtimeCall
import app.call2.matchesCall
import app.call2.realtimeTerminalAction
import com.obdavio.qinghuan.call.RealtimeCallRecoveryDescriptor
import com.obdavio.qinghuan.network.RealtimeCall

/** The main screen's call recovery rules, by the rules in app.call2.RealtimeCallRecovery. */
internal object CallRecoveryRules {
    fun matchesCall(userId: Long, descriptor: RealtimeCallRecoveryDescriptor, call: RealtimeCall): Boolean =
        descriptor.matchesCall(userId, call)

    fun isRecoverableCall(userId: Long, call: RealtimeCall): Boolean = call.isRecoverableRealtimeCall(userId)

    fun hasValidTerminalClaim(descriptor: RealtimeCallRecoveryDescriptor): Boolean = descriptor.hasValidTerminalClaim

    /** reject, cancel or finish for a call the user can still end; null otherwise. */
    fun terminalActionFor(userId: Long, call: RealtimeCall): String? = call.realtimeTerminalAction(userId)
}
