package app.call2

import com.obdavio.qinghuan.call.RealtimeCallTerminalClaim

/**
 * A TerminalClaimOutcome case carrying one RealtimeCallTerminalClaim, compared by value.
 */
data class Conflict(val claim: RealtimeCallTerminalClaim) : TerminalClaimOutcome
