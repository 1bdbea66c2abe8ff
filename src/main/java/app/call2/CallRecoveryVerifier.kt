/*
 * Finishes recovery once the status of the previously stored room comes back. The session is
 * checked again, and the stored descriptor must still equal the one the callback saw, because
 * either may change while the request is in flight. The previous call must have ended before its
 * stored record is cleared under CallRecoveryStore.LOCK. After clearing, the session's user id and
 * token are compared with the state and the resolver is run again. The new call is reported as
 * verified only if it is still an ordinary incoming ringing call and no descriptor has been stored
 * since.
 */
package app.call2

import app.auth.AuthSessionStore
import app.bits.LongBitSet
import app.feed.ApiResultCallback
import app.util2.AppHelper
import com.obdavio.qinghuan.call.RealtimeCallRecoveryDescriptor
import com.obdavio.qinghuan.network.ApiResult
import com.obdavio.qinghuan.network.RealtimeCall

class CallRecoveryVerifier(
    private val state: LongBitSet,
    private val auth: AuthSessionStore,
    private val recoveryStore: CallRecoveryStore,
    private val expectedDescriptor: RealtimeCallRecoveryDescriptor,
    private val onResult: ApiResultCallback,
    private val resolver: PendingRealtimeCallStore,
    private val tracker: CallIntentState,
    private val call: RealtimeCall,
) : (ApiResult<RealtimeCall>) -> Unit {
    override fun invoke(result: ApiResult<RealtimeCall>) {
        if (!state.matchesSession(auth) || recoveryStore.loadDescriptor(state.bits) != expectedDescriptor) {
            onResult(RecoveryNone)
            return
        }
        val previous = (result as? ApiResult.Success<RealtimeCall>)?.value
        // A failed lookup, or a previous call that has not ended, is an error, and the stored
        // record is left in place.
        if (previous == null || !previous.ended) {
            onResult(RecoveryError)
            return
        }
        val ownerId = state.bits
        // The stored descriptor is cleared only while it still is the expected one.
        val cleared = synchronized(CallRecoveryStore.LOCK) {
            // The checks and the clear run under the same lock. Because of the && chain,
            // clearStoredCall runs only when every earlier check passes.
            ownerId > 0L && previous.ended &&
                RecoveryDescriptorRules.matchesCall(ownerId, expectedDescriptor, previous) &&
                recoveryStore.readDescriptor(ownerId) == expectedDescriptor &&
                recoveryStore.clearStoredCall(ownerId)
        }
        if (!cleared) {
            onResult(RecoveryError)
            return
        }
        val session = auth.loadSession()
        // The state's overflow is expected to hold the session token as a non-blank string, and
        // the next check compares it with session.token.
        if (state.bits <= 0L || (state.overflow as? String).isNullOrBlank() || session == null) {
            onResult(RecoveryNone)
            return
        }
        val sessionUserId = session.user?.id
        if (sessionUserId != state.bits || session.token != state.overflow) {
            onResult(RecoveryNone)
            return
        }
        val kind = resolver.applyDispatch(state.bits, tracker, true)
        if (kind == CallKind.ORDINARY_CALL &&
            AppHelper.isIncomingRingingCall(state.bits, call, call.roomId) &&
            recoveryStore.loadDescriptor(state.bits) == null
        ) {
            onResult(VerifiedCall(call, state))
        } else {
            onResult(RecoveryNone)
        }
    }
}
