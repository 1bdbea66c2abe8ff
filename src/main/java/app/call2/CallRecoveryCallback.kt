/*
 * Handles the reply to a pending-call lookup during recovery and reports no recovery, an error, a
 * verified call, or starts one more status check. Replies are first dropped if the state no longer
 * matches the auth session, and the resolver then classifies the dispatch. For an ordinary
 * incoming ringing call, the call is compared with the recovery descriptor stored for the state's
 * bits. When that descriptor names another ringing incoming room of the same owner, the status of
 * that older room is requested, and a CallRecoveryVerifier built from the same state, stores and
 * callback continues the work.
 */
package app.call2

import app.auth.AuthSessionStore
import app.bits.LongBitSet
import app.feed.ApiResultCallback
import app.util2.AppHelper
import com.bumptech.glide.manager.r_2
import com.obdavio.qinghuan.network.ApiResult
import com.obdavio.qinghuan.network.PendingRealtimeCall
import com.obdavio.qinghuan.network.QinghuanApiClient

class CallRecoveryCallback(
    private val state: LongBitSet,
    private val auth: AuthSessionStore,
    private val onResult: ApiResultCallback,
    private val resolver: PendingRealtimeCallStore,
    private val userId: Long?,
    private val tracker: CallIntentState,
    private val apiClient: QinghuanApiClient,
    private val recoveryStore: CallRecoveryStore,
    private val requestTracker: r_2,
) : (ApiResult<PendingRealtimeCall>) -> Unit {
    override fun invoke(result: ApiResult<PendingRealtimeCall>) {
        // A reply that arrives after the session no longer matches is reported as no recovery, not
        // as an error.
        if (!state.matchesSession(auth)) {
            onResult(RecoveryNone)
            return
        }
        // Any non-success result is an error, but a success whose call is null goes on, and the
        // resolver is told that no call is present.
        val success = result as? ApiResult.Success<PendingRealtimeCall>
        if (success == null) {
            onResult(RecoveryError)
            return
        }
        val call = success.value.call
        when (resolver.applyDispatch(userId!!, tracker, call != null)) {
            CallKind.INACTIVE -> onResult(RecoveryNone)
            CallKind.CONNECTING_NATIVE_CALL,
            CallKind.PUBLIC_CALL -> onResult(RecoveryError)
            CallKind.ORDINARY_CALL -> {
                if (!AppHelper.isIncomingRingingCall(userId, call, null)) {
                    onResult(RecoveryNone)
                    return
                }
                val incoming = requireNotNull(call)
                val descriptor = recoveryStore.loadDescriptor(state.bits)
                if (descriptor != null) {
                    // A descriptor that matches this call and already holds a valid terminal claim
                    // means nothing is recovered.
                    val terminal = RecoveryDescriptorRules.matchesCall(state.bits, descriptor, incoming)
                    if (terminal && RecoveryDescriptorRules.hasValidTerminalClaim(descriptor)) {
                        onResult(RecoveryNone)
                        return
                    }
                }
                // No descriptor or a matching one gives PERSIST. The same owner with an incoming
                // ringing descriptor for a different room gives VERIFY_PREVIOUS_TERMINAL. Anything
                // else, such as a descriptor owned by another user, gives PRESERVE_EXISTING, which
                // is reported as an error and leaves the descriptor stored.
                val action = if (descriptor == null) {
                    RecoveryAction.PERSIST
                } else if (RecoveryDescriptorRules.matchesCall(state.bits, descriptor, incoming)) {
                    RecoveryAction.PERSIST
                } else if (descriptor.ownerUserId == state.bits &&
                    descriptor.direction == "incoming" &&
                    descriptor.lastServerState == "ringing" &&
                    descriptor.roomId != incoming.roomId
                ) {
                    RecoveryAction.VERIFY_PREVIOUS_TERMINAL
                } else {
                    RecoveryAction.PRESERVE_EXISTING
                }
                when (action) {
                    RecoveryAction.PERSIST -> onResult(VerifiedCall(incoming, state))
                    RecoveryAction.VERIFY_PREVIOUS_TERMINAL -> {
                        // On this branch the descriptor is non-null, so the elvis only narrows its
                        // type.
                        val expectedPrevious = descriptor ?: return onResult(RecoveryError)
                        // The previous room's status is fetched, and the verifier receives the
                        // expected descriptor and the new incoming call.
                        val handle = apiClient.realtimeCallStatus(
                            expectedPrevious.roomId,
                            CallRecoveryVerifier(
                                state = state,
                                auth = auth,
                                recoveryStore = recoveryStore,
                                expectedDescriptor = expectedPrevious,
                                onResult = onResult,
                                resolver = resolver,
                                tracker = tracker,
                                call = incoming,
                            ),
                        )
                        requestTracker.a(handle)
                    }
                    RecoveryAction.PRESERVE_EXISTING -> onResult(RecoveryError)
                }
            }
        }
    }
}
