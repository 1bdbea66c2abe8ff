/*
 * Decides whether a server-reported realtime call is recoverable for an owner, captures it as a
 * version-1 descriptor, and arbitrates which terminal action may be claimed for it. Direction
 * comes from matching the owner id against caller and callee. Every call-side check starts from
 * isRecoverableRealtimeCall, whose rules keep the accepted and connected flags consistent with the
 * server state. claimRealtimeCallTerminal works on a stored descriptor: it reuses a claim for the
 * same action, replaces a claim the descriptor no longer allows, and otherwise reports a Conflict.
 */
package app.call2

import com.obdavio.qinghuan.call.RealtimeCallRecoveryDescriptor
import com.obdavio.qinghuan.call.RealtimeCallTerminalClaim
import com.obdavio.qinghuan.network.RealtimeCall

private val ServerStates = setOf("ringing", "accepted", "joining", "media_ready", "connected")
private val CallModes = setOf("voice", "video")
private val TerminalActions = setOf("reject", "cancel", "finish")
val StateRank = mapOf(
    "ringing" to 0,
    "accepted" to 1,
    "joining" to 2,
    "media_ready" to 3,
    "connected" to 4,
)

/**
 * Rejects non-positive owners, ended calls, calls where the owner is neither side, blank room or
 * peer ids, unknown modes and non-positive creation times.
 */
fun RealtimeCall.isRecoverableRealtimeCall(
    ownerUserId: Long,
): Boolean {
    if (ownerUserId <= 0L || ended || callDirection(ownerUserId) == null) return false
    if (roomId.isBlank() || peerUserId.isBlank() || mode !in CallModes || createdAtSeconds <= 0L) return false
    return when {
        state !in ServerStates -> false
        // Each state needs matching flags: ringing needs neither flag, the three middle states
        // need accepted without connected, and connected needs both. For example, joining with
        // accepted=false is not recoverable.
        state == "ringing" -> !accepted && !connected
        state == "accepted" || state == "joining" || state == "media_ready" -> accepted && !connected
        state == "connected" -> accepted && connected
        else -> false
    }
}

fun RealtimeCall.realtimeRecoveryDescriptor(
    ownerUserId: Long,
    capturedAtMs: Long,
    terminalClaim: RealtimeCallTerminalClaim? = null,
): RealtimeCallRecoveryDescriptor? {
    // A zero or negative capture time yields null; requireNotNull below cannot fail because
    // recoverability already required a direction.
    if (!isRecoverableRealtimeCall(ownerUserId) || capturedAtMs <= 0L) return null
    return RealtimeCallRecoveryDescriptor(
        schemaVersion = 1,
        ownerUserId = ownerUserId,
        roomId = roomId,
        peerUserId = peerUserId,
        mode = mode,
        direction = requireNotNull(callDirection(ownerUserId)),
        lastServerState = state,
        createdAtSeconds = createdAtSeconds,
        updatedAtMillis = capturedAtMs,
        terminalClaim = terminalClaim,
    )
}

/**
 * False without a claim; otherwise true only if the claimed action still fits the descriptor's
 * direction and last state.
 */
val RealtimeCallRecoveryDescriptor.hasValidTerminalClaim: Boolean
    get() = terminalClaim?.let { isActionAllowed(it.action) } == true

/**
 * Any non-ringing state ends with finish; while ringing, the callee rejects and the caller
 * cancels.
 */
fun RealtimeCall.realtimeTerminalAction(ownerUserId: Long): String? {
    if (!isRecoverableRealtimeCall(ownerUserId)) return null
    return when {
        state != "ringing" -> "finish"
        callDirection(ownerUserId) == "incoming" -> "reject"
        else -> "cancel"
    }
}

fun claimRealtimeCallTerminal(
    descriptor: RealtimeCallRecoveryDescriptor?,
    roomId: String,
    action: String,
    newRequestId: String,
): TerminalClaimResult {
    // A missing descriptor, a blank room id, an unknown action, a room mismatch or an action the
    // descriptor disallows all give EmptyClaimResult.
    if (descriptor == null || roomId.isBlank() || action !in TerminalActions) {
        return TerminalClaimResult.EmptyClaimResult
    }
    if (descriptor.roomId != roomId || !descriptor.isActionAllowed(action)) {
        return TerminalClaimResult.EmptyClaimResult
    }
    // With no prior claim, a fresh one is built from newRequestId and stamped with the current
    // wall-clock time.
    val existing = descriptor.terminalClaim ?: return TerminalClaimResult.ReadyClaim(
        RealtimeCallTerminalClaim(roomId, action, newRequestId, System.currentTimeMillis()),
        reusedExisting = false,
    )
    // Repeating the same action returns the stored claim with its original request id and
    // timestamp.
    if (existing.action == action) {
        return TerminalClaimResult.ReadyClaim(existing, reusedExisting = true)
    }
    // A stored claim that no longer fits is replaced, for example reject on a descriptor whose
    // lastServerState is accepted.
    if (!descriptor.isActionAllowed(existing.action)) {
        return TerminalClaimResult.ReadyClaim(
            RealtimeCallTerminalClaim(roomId, action, newRequestId, System.currentTimeMillis()),
            reusedExisting = false,
        )
    }
    return TerminalClaimResult.Conflict(existing)
}

/**
 * For any descriptor exactly one action fits: ringing incoming allows reject, ringing outgoing
 * allows cancel, and every other state allows finish.
 */
private fun RealtimeCallRecoveryDescriptor.isActionAllowed(action: String): Boolean {
    return when (action) {
        "reject" -> direction == "incoming" && lastServerState == "ringing"
        "cancel" -> direction == "outgoing" && lastServerState == "ringing"
        "finish" -> lastServerState != "ringing"
        else -> false
    }
}

/**
 * Compares identity fields only; lastServerState and updatedAtMillis are ignored, so progress on
 * the same call still matches.
 */
fun RealtimeCallRecoveryDescriptor.matchesCall(
    ownerUserId: Long,
    call: RealtimeCall,
): Boolean {
    return this.ownerUserId == ownerUserId &&
        roomId == call.roomId &&
        peerUserId == call.peerUserId &&
        mode == call.mode &&
        direction == call.callDirection(ownerUserId) &&
        createdAtSeconds == call.createdAtSeconds
}

/**
 * Ids are compared as strings. With owner 7, callerUserId "7" and calleeUserId and peerUserId both
 * "9", the result is outgoing; any pairing where the peer is not the other side gives null.
 */
internal fun RealtimeCall.callDirection(
    ownerUserId: Long,
): String? {
    val owner = ownerUserId.toString()
    return when {
        owner == callerUserId && peerUserId == calleeUserId -> "outgoing"
        owner == calleeUserId && peerUserId == callerUserId -> "incoming"
        else -> null
    }
}
