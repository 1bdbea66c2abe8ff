package app.call2

/** Stage of the call screen. */
enum class CallState { RINGING, INCOMING, CONNECTING, CONNECTED, ENDED }

/** Media link of a connected call as shown on the call screen. */
enum class NetworkState { STABLE, RECONNECTING }

/** Whether a call the server reports as connected can be shown as connected. */
enum class CallReadiness { READY, NEEDS_CONNECT, BLOCKED }

/** The user's actions on a call that the server is asked to apply. */
enum class CallAction { ACCEPT, REJECT, CANCEL, HANGUP }

/** Why a call was ended locally. */
enum class EndReason { CREATE_REJECTED, NO_PENDING_CALL, USER_HANGUP, SERVER_ENDED, RELEASED }

/** Whether the outcome of the last create request is known. */
enum class CreateSettlement { PENDING, AMBIGUOUS, SETTLED }

/** How a failed create request is handled. */
enum class FailureHandling { NORMAL, COMPLETE_LOCAL, RECONCILE_PENDING }

/** What the pending-call answer means for a create whose outcome was unknown. */
enum class PendingConversationRead { ADOPT_MATCHING, COMPLETE_LOCAL, UNCERTAIN_RECOVERY }

/** What the local create intent says about a call the server reports. */
enum class CallKind { INACTIVE, CONNECTING_NATIVE_CALL, PUBLIC_CALL, ORDINARY_CALL }

typealias PendingCallCreateDecision = CallKind

/**
 * The stored create intent against the one read at dispatch (PendingRealtimeCallStore.checkState):
 * changed since, none stored, a pending create, or unreadable. The main screen branches on the order.
 */
enum class PresenceStatus { CHANGED, CONFIRMED_ABSENT, PENDING, CORRUPT }

/** What to do with a stored recovery descriptor when an incoming call is found. */
enum class RecoveryAction { PERSIST, VERIFY_PREVIOUS_TERMINAL, PRESERVE_EXISTING }

/** Who holds a call's runtime: the screen until the foreground service takes it over. */
enum class CallEntryState { PENDING_SERVICE_START, SERVICE_OWNED }

typealias SessionOwner = CallEntryState

/** A failure that ends the call, shown to the user; [needsRecharge] offers the wallet. */
data class CallErrorInfo(val title: String, val message: String, val needsRecharge: Boolean = false)

/** The call shown in the floating window. */
data class CallInfo(val personId: String, val roomId: String, val mode: CallMode, val floating: Boolean)

/** State of the floating (minimised) call window. */
object CallFloatManager {
    @Volatile
    var pendingInfo: CallInfo? = null

    @Volatile
    var restorePending = false
}

/** Outcome of claiming the terminal action of a call (CallRecoveryStore.acquireCall). */
interface CallEndResult

/** Outcome of a terminal claim as the store reports it. */
sealed interface TerminalClaimOutcome

sealed interface TerminalClaimResult {
    data class ReadyClaim(val claim: com.obdavio.qinghuan.call.RealtimeCallTerminalClaim, val reusedExisting: Boolean) : TerminalClaimResult

    data class Conflict(val claim: com.obdavio.qinghuan.call.RealtimeCallTerminalClaim) : TerminalClaimResult

    object EmptyClaimResult : TerminalClaimResult
}

/** Result of verifying a recovered incoming call. */
interface CallIntentVerification : ListenerMarker

/** Java-style access to the descriptor rules of RealtimeCallRecovery.kt. */
object RecoveryDescriptorRules {
    fun matchesCall(
        ownerUserId: Long,
        descriptor: com.obdavio.qinghuan.call.RealtimeCallRecoveryDescriptor,
        call: com.obdavio.qinghuan.network.RealtimeCall,
    ): Boolean = descriptor.matchesCall(ownerUserId, call)

    fun hasValidTerminalClaim(descriptor: com.obdavio.qinghuan.call.RealtimeCallRecoveryDescriptor): Boolean =
        descriptor.hasValidTerminalClaim
}

/** Action the incoming-call gate was opened for. */
enum class GateAction(val wireValue: String) { OPEN("open"), ACCEPT("accept"), REJECT("reject") }

/** How the gate screen shows over the lock screen on this API level. */
enum class WindowFlagMode { LEGACY_WINDOW_FLAGS, ACTIVITY_METHODS_WITH_LEGACY_FLAGS, ACTIVITY_METHODS_ONLY }

/** An incoming call waiting to be verified before it is shown. */
data class IncomingCallGate(val roomId: String, val action: GateAction)

typealias CallRuntime = RealtimeCallController

/** No terminal claim can be made for the stored descriptor. */
object EmptyClaimResult : TerminalClaimOutcome

// CallRecoveryStore's names for the rules in RealtimeCallRecovery.kt.
internal val stateRank: Map<String, Int> get() = StateRank
internal val serverStates = setOf("ringing", "accepted", "joining", "media_ready", "connected")
internal val callModes = setOf("voice", "video")
internal val terminalActions = setOf("reject", "cancel", "finish")

internal fun callDirection(ownerUserId: Long, call: com.obdavio.qinghuan.network.RealtimeCall): String? =
    call.callDirection(ownerUserId)

internal fun matchesCall(
    ownerUserId: Long,
    descriptor: com.obdavio.qinghuan.call.RealtimeCallRecoveryDescriptor,
    call: com.obdavio.qinghuan.network.RealtimeCall,
): Boolean = descriptor.matchesCall(ownerUserId, call)

internal fun buildRecoveryDescriptor(
    ownerUserId: Long,
    call: com.obdavio.qinghuan.network.RealtimeCall,
    now: Long,
    existingClaim: com.obdavio.qinghuan.call.RealtimeCallTerminalClaim?,
): com.obdavio.qinghuan.call.RealtimeCallRecoveryDescriptor? = call.realtimeRecoveryDescriptor(ownerUserId, now, existingClaim)

internal fun claimTerminal(
    descriptor: com.obdavio.qinghuan.call.RealtimeCallRecoveryDescriptor?,
    roomId: String,
    action: String,
    requestId: String,
): TerminalClaimOutcome = when (val result = claimRealtimeCallTerminal(descriptor, roomId, action, requestId)) {
    is TerminalClaimResult.ReadyClaim -> ReadyClaim(result.claim, result.reusedExisting)
    is TerminalClaimResult.Conflict -> Conflict(result.claim)
    TerminalClaimResult.EmptyClaimResult -> EmptyClaimResult
}

/** How a pending-call sync ended (the verification status ApiResultCallback reports). */
typealias SyncOutcome = VerificationStatus

/** The sync found no signed-in user; nothing was asked. */
object NoSession : CallIntentVerification

/** Rooms whose incoming-call notification carries a gate generation. */
object RoomGenerationTracker {
    val registry = RoomRegistry()

    class RoomRegistry {
        val rooms = LinkedHashMap<String, String>()
    }
}

/** The local create intent as PendingRealtimeCallStore compares it (Pending, Corrupt or none). */
typealias PendingCallCreateState = CallIntentState

/** No create intent is stored (NoneState's state). */
object NoIntent : CallIntentState {
    override fun toString(): String = "None"
}

/** What PendingRealtimeCallStore holds for one owner. */
sealed interface PendingRealtimeCallRecordState {
    data class Active(val record: PendingRealtimeCallCreate) : PendingRealtimeCallRecordState

    /** The stored record cannot be read; [marker] names this broken state stably. */
    data class Error(val marker: String) : PendingRealtimeCallRecordState

    object None : PendingRealtimeCallRecordState
}

/** The record as an intent state: a request id, the corrupt marker, or none. */
val PendingRealtimeCallRecordState.snapshot: CallIntentState
    get() = when (this) {
        is PendingRealtimeCallRecordState.Active -> Pending(record.requestId)
        is PendingRealtimeCallRecordState.Error -> Corrupt(marker)
        PendingRealtimeCallRecordState.None -> NoneState.INSTANCE.state
    }

/**
 * Decides what a call the server reports means, given the intent the caller read ([dispatch])
 * and the intent stored now ([snapshot]); [hasCall] tells whether the server reported a call.
 */
object PendingCallCreateMachine {
    fun apply(dispatch: CallIntentState, snapshot: CallIntentState, hasCall: Boolean): PendingCallCreateDecision = when {
        // The stored intent changed since the caller read it: the answer can't be trusted.
        dispatch != snapshot -> CallKind.PUBLIC_CALL
        // Our own create is still unsettled: the reported call may be the one being created.
        snapshot is Pending -> CallKind.CONNECTING_NATIVE_CALL
        snapshot is Corrupt -> CallKind.PUBLIC_CALL
        !hasCall -> CallKind.INACTIVE
        else -> CallKind.ORDINARY_CALL
    }
}
