/*
 * Routes the main screen's answer about a stored call's room, along with a pending-call snapshot,
 * to the activity's recovery methods. The activity, descriptor, user id and optional adoption
 * record are fixed at construction and passed on unchanged.
 */
package screens

import callstate.PendingCallSnapshot
import com.obdavio.qinghuan.call.RealtimeCallRecoveryDescriptor
import com.obdavio.qinghuan.main.MainActivity
import com.obdavio.qinghuan.network.ApiResult
import com.obdavio.qinghuan.network.RealtimeCall
import support.CallAdoptionRecord

/** The status of the room of a stored call: recover the call, or report why not. */
internal class RecoveryStatusCallback(
    private val activity: MainActivity,
    private val descriptor: RealtimeCallRecoveryDescriptor,
    private val userId: Long,
    private val record: CallAdoptionRecord?
) : (ApiResult<RealtimeCall>, PendingCallSnapshot) -> Unit {
    override fun invoke(result: ApiResult<RealtimeCall>, snapshot: PendingCallSnapshot) {
        // An answer that arrives after the screen began finishing or was destroyed is dropped, so
        // neither recovery path runs on a dying activity.
        if (activity.isFinishing || activity.isDestroyed) return
        when (result) {
            is ApiResult.Success -> activity.applyRecoveredCall(userId, descriptor, result.value, snapshot, record)
            is ApiResult.Failure -> activity.handleRecoveryFailure(result.error)
        }
    }
}
