package app.call2

import com.obdavio.qinghuan.call.RealtimeCallTerminalClaim

/**
 * A TerminalClaimOutcome case with a claim and a reuse flag; its toString prints the name as
 * Ready.
 */
data class ReadyClaim(val claim: RealtimeCallTerminalClaim, val reused: Boolean) : TerminalClaimOutcome {

    override fun toString(): String = "Ready(claim=$claim, reused=$reused)"
}
