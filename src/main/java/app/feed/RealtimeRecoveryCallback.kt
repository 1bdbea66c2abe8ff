/*
 * Handles the result of a realtime call recovery for MainActivity. Depending on the constructor
 * used, it either forwards the outcome to applyRecoveredCall or runs a full recovery that may
 * relaunch CallActivity. Both public constructors take the same three values in a different order,
 * and only the enrollmentId-first order sets launchRecovered to true. An unauthorized failure is
 * reported only while the activity's active room still matches; any other result is dropped once
 * the activity says this recovery is no longer current. The full path persists the call and sets
 * pendingCall, pendingDescriptor and the recovery bar on the activity, clearing them only after a
 * successful launch.
 */
package app.feed

import android.content.Intent
import androidx.lifecycle.Lifecycle
import sollatix.PersonCache
import app.auth.AuthSessionStore
import app.call2.CallIntentState
import app.call2.ObjectPool
import app.call2.hasValidTerminalClaim
import app.call2.isRecoverableCall
import app.call2.matchesCall
import com.obdavio.qinghuan.call.CallActivity
import com.obdavio.qinghuan.call.RealtimeCallRecoveryDescriptor
import com.obdavio.qinghuan.main.MainActivity
import com.obdavio.qinghuan.network.ApiFailure
import com.obdavio.qinghuan.network.ApiResult
import com.obdavio.qinghuan.network.RealtimeCall

class RealtimeRecoveryCallback private constructor(
    private val launchRecovered: Boolean,
    private val activity: MainActivity,
    private val descriptor: RealtimeCallRecoveryDescriptor,
    private val enrollmentId: Long,
) : (ApiResult<RealtimeCall>, CallIntentState) -> Unit {

    /**
     * Putting enrollmentId first selects the launching recovery.
     */
    constructor(
        enrollmentId: Long,
        descriptor: RealtimeCallRecoveryDescriptor,
        activity: MainActivity,
    ) : this(true, activity, descriptor, enrollmentId)

    /**
     * Putting the activity first builds the forwarding-only callback.
     */
    constructor(
        activity: MainActivity,
        descriptor: RealtimeCallRecoveryDescriptor,
        enrollmentId: Long,
    ) : this(false, activity, descriptor, enrollmentId)

    override fun invoke(
        result: ApiResult<RealtimeCall>,
        pendingCreateAtDispatch: CallIntentState,
    ) {
        // Unauthorized is checked before the currency check, so it is still reported for the
        // active room even if this recovery has been superseded.
        if (result is ApiResult.Failure && result.error is ApiFailure.Unauthorized) {
            if (activity.activeRoomId == descriptor.roomId) {
                activity.handleRecoveryFailure(result.error)
            }
            return
        }
        // Drops results for a recovery the activity no longer tracks, so an older callback cannot
        // overwrite newer state.
        if (!activity.isCurrentRecovery(enrollmentId, descriptor.roomId)) return
        if (!launchRecovered) {
            when (result) {
                is ApiResult.Success ->
                    activity.applyRecoveredCall(
                        enrollmentId,
                        descriptor,
                        result.value,
                        pendingCreateAtDispatch,
                        null,
                    )
                is ApiResult.Failure -> activity.handleRecoveryFailure(result.error)
            }
            return
        }
        when (result) {
            is ApiResult.Failure -> activity.handleRecoveryFailure(result.error)
            is ApiResult.Success -> recover(result.value, pendingCreateAtDispatch)
        }
    }

    private fun recover(call: RealtimeCall, pendingCreateAtDispatch: CallIntentState) {
        // A call that doesn't match this enrollment and descriptor is handed to applyRecoveredCall
        // and never launched.
        if (!matchesCall(enrollmentId, descriptor, call)) {
            activity.applyRecoveredCall(enrollmentId, descriptor, call, pendingCreateAtDispatch, null)
            return
        }
        if (call.ended) {
            activity.applyRecoveredCall(enrollmentId, descriptor, call, pendingCreateAtDispatch, null)
            return
        }
        // saveCallState runs only for recoverable calls; if the check or the save fails, a toast
        // is shown and media is not entered.
        if (!isRecoverableCall(enrollmentId, call) || !activity.recoveryStore().saveCallState(enrollmentId, call)) {
            activity.showToast("通话状态仍待确认，尚未进入媒体")
            return
        }
        // Reloads the descriptor just saved; if none is stored, recovery stops without feedback.
        val recovery = activity.recoveryStore().loadDescriptor(enrollmentId) ?: return
        // State is persisted before reconcilePendingCreate, so it survives when that call takes over.
        activity.pendingCall = call
        activity.pendingDescriptor = recovery
        activity.renderRecoveryBar()
        // When reconcilePendingCreate handles the call, the rest of this recovery is skipped.
        if (activity.reconcilePendingCreate(enrollmentId, call, pendingCreateAtDispatch)) return
        // A stored terminal claim that is still valid is replayed instead of launching the call.
        if (recovery.terminalClaim != null && recovery.hasValidTerminalClaim) {
            activity.replayTerminalClaim(enrollmentId, recovery, call)
            return
        }
        val peer = call.peer
        // Without a peer the identity check below cannot run, so the unverified-peer dialog is
        // shown instead.
        if (peer == null) {
            activity.showUnverifiedPeerDialog(enrollmentId, recovery, call)
            return
        }
        // Not in the foreground: keep the recovery pending until the activity resumes.
        if (!activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) ||
            activity.isFinishing || activity.isDestroyed
        ) {
            // Storing the room in activeRoomId lets the pending recovery resume later.
            activity.pendingCall = call
            activity.pendingDescriptor = recovery
            activity.activeRoomId = descriptor.roomId
            activity.renderRecoveryBar()
            return
        }
        PersonCache.cachePeer(peer)
        // When qaRouteEnabledLazy holds true, recovery throws rather than launching.
        if (activity.qaRouteEnabledLazy.value as Boolean) {
            throw IllegalStateException("Process recovery QA is unavailable in Release")
        }
        val session = AuthSessionStore(activity).load()
        val ownerUserId = session?.user?.id?.toString() ?: ""
        var launched = false
        if (!call.ended && call.peer != null) {
            // The signed-in user must be one side of the call and the peer the other side.
            val identityMatches = when (ownerUserId) {
                call.callerUserId -> call.peerUserId == call.calleeUserId
                call.calleeUserId -> call.peerUserId == call.callerUserId
                else -> false
            }
            if (identityMatches) {
                // A null launch id means no launch is attempted and launched stays false.
                val launchId = ObjectPool.getInstance(activity, call)
                if (launchId != null) {
                    val intent = Intent(activity, CallActivity::class.java)
                        .putExtra("person_id", call.peerUserId)
                        .putExtra("mode", if (call.mode == "video") "VIDEO" else "VOICE")
                        .putExtra("incoming_scene", call.calleeUserId == ownerUserId)
                        .putExtra("realtime_room_id", call.roomId)
                        .putExtra("recovered_realtime", true)
                    intent.putExtra("realtime_launch_id", launchId)
                    // Exceptions from startActivity are caught; on failure the reserved launch id
                    // is removed from pendingLaunches so it is not left registered.
                    launched = runCatching { activity.startActivity(intent) }.isSuccess
                    if (!launched) {
                        ObjectPool.pendingLaunches.remove(launchId)
                    }
                }
            }
        }
        // Pending call state and the bar are cleared only after a launch; otherwise they stay in
        // place and the identity-check toast is shown.
        activity.recoveryLaunched = launched
        if (launched) {
            activity.pendingCall = null
            activity.pendingDescriptor = null
            activity.renderRecoveryBar()
        }
        if (!activity.recoveryLaunched) {
            activity.showToast("通话恢复身份校验未通过")
        }
    }
}
