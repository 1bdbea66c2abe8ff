/*
 * Implements a one-argument callback that switches on kind. Kinds 0 and 1 filter room-status
 * responses for MainActivity before passing them on, and kind 2 hands a download progress value to
 * maybePostProgress. Each secondary constructor sets kind and the field types together, and the
 * primary constructor is private, so the casts in invoke match what was stored. Kinds 0 and 1
 * differ only in how they treat an expired session. Their constructors are told apart by the order
 * of the checker and target parameters.
 */
package app.feed

import app.auth.AuthSessionStore
import app.bits.LongBitSet
import app.call2.CallIntentState
import app.update.UpdateDownloadCallback
import app.update.UpdateManager
import app.update.ApkDownloadCallback.Companion.maybePostProgress
import com.obdavio.qinghuan.main.MainActivity
import com.obdavio.qinghuan.network.ApiFailure
import com.obdavio.qinghuan.network.ApiResult
import com.obdavio.qinghuan.network.RealtimeCallRoom
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref

class LoadGuardHandler private constructor(
    val kind: Int,
    val owner: Any,
    val sequence: Long,
    val target: Any,
    val checker: Any,
    val callback: Any,
    val state: Any
) : (Any?) -> Any? {
    constructor(
        owner: MainActivity,
        sequence: Long,
        checker: LongBitSet,
        target: AuthSessionStore,
        callback: (ApiResult<RealtimeCallRoom?>, CallIntentState) -> Unit,
        state: CallIntentState
    ) : this(0, owner, sequence, target, checker, callback, state)

    constructor(
        owner: MainActivity,
        sequence: Long,
        target: AuthSessionStore,
        checker: LongBitSet,
        callback: (ApiResult<RealtimeCallRoom?>, CallIntentState) -> Unit,
        state: CallIntentState
    ) : this(1, owner, sequence, target, checker, callback, state)

    internal constructor(
        sequence: Long,
        owner: Ref.LongRef,
        checker: Ref.IntRef,
        target: UpdateManager,
        callback: AtomicBoolean,
        state: UpdateDownloadCallback
    ) : this(2, owner, sequence, target, checker, callback, state)

    override fun invoke(result: Any?): Any? {
        when (kind) {
            0 -> {
        val activity = owner as MainActivity
        val checker = checker as LongBitSet
        val target = target as AuthSessionStore
        val callback = callback as (ApiResult<RealtimeCallRoom?>, CallIntentState) -> Unit
        val state = state as CallIntentState

        val result = result as ApiResult<RealtimeCallRoom?>
        // When roomStatusRequest.complete(sequence) returns false, the response is dropped before
        // roomLookupInFlight is touched, so a rejected response leaves that flag as it is.
        if (!activity.roomStatusRequest.complete(sequence)) {
            return Unit
        }
        activity.roomLookupInFlight = false
        // The session is checked only after the request is completed and the flag cleared. A
        // mismatched session therefore still ends the in-flight state, but the callback is
        // skipped.
        if (!checker.matchesSession(target)) {
            return Unit
        }
        callback(result, state)
            }
            1 -> {
        val activity = owner as MainActivity
        val target = target as AuthSessionStore
        val checker = checker as LongBitSet
        val callback = callback as (ApiResult<RealtimeCallRoom?>, CallIntentState) -> Unit
        val state = state as CallIntentState

        val result = result as ApiResult<RealtimeCallRoom?>
        if (!activity.roomStatusRequest.complete(sequence)) {
            return Unit
        }
        activity.roomLookupInFlight = false
        // An expired session is still passed on even when the session check fails.
        val isSessionExpired = result is ApiResult.Failure &&
            result.error is ApiFailure.Unauthorized &&
            target.loadSession() == null
        // For example, an Unauthorized failure while loadSession() returns null reaches the
        // callback even if matchesSession fails. Any other result with a mismatched session is
        // dropped.
        if (!checker.matchesSession(target) && !isSessionExpired) {
            return Unit
        }
        callback(result, state)
            }
            else -> {
        val owner = owner as Ref.LongRef
        val checker = checker as Ref.IntRef
        val target = target as UpdateManager
        val callback = callback as AtomicBoolean
        val state = state as UpdateDownloadCallback
        // The argument is cast to Long, so this kind must only be invoked with a Long progress
        // value, or the cast throws.
        maybePostProgress(sequence, owner, checker, target, callback, state, result as Long, false)
            }
        }
        return Unit
    }
}
