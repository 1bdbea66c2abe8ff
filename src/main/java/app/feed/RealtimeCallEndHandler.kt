/*
 * Implements a one-argument callback that switches on kind. Kind 0 handles the server result of
 * ending a recovered call on MainActivity, and kind 1 applies a loaded user profile to
 * ProfileScreen. Kind 0 handles unauthorized failures first and only then checks
 * isCurrentRecovery. Kind 1 compares sequence with requestSeq and then checks the session proof
 * before touching any store.
 */
package app.feed

import android.widget.TextView
import app.auth.SessionProof
import app.call2.CallIntentState
import app.call2.matchesCall
import app.qinghuan.share.ShareHelper
import app.social.SharedCounter
import com.obdavio.qinghuan.call.RealtimeCallRecoveryDescriptor
import com.obdavio.qinghuan.main.MainActivity
import com.obdavio.qinghuan.network.ApiFailure
import com.obdavio.qinghuan.network.ApiResult
import com.obdavio.qinghuan.network.AuthSession
import com.obdavio.qinghuan.network.AuthUser
import com.obdavio.qinghuan.network.RealtimeCallMutation

class RealtimeCallEndHandler internal constructor(
    val kind: Int,
    val sequence: Long,
    val owner: Any,
    val descriptor: Any,
    val session: Any
) : (Any?) -> Any? {
    constructor(
        owner: MainActivity,
        descriptor: RealtimeCallRecoveryDescriptor,
        sequence: Long,
        session: CallIntentState
    ) : this(0, sequence, owner, descriptor, session)

    constructor(
        sequence: Long,
        owner: ProfileScreen,
        descriptor: SessionProof,
        session: AuthSession
    ) : this(1, sequence, owner, descriptor, session)

    override fun invoke(result: Any?): Any? {
        when (kind) {
            0 -> {
        val activity = owner as MainActivity
        val descriptor = descriptor as RealtimeCallRecoveryDescriptor
        val session = session as CallIntentState
        val result = result as ApiResult<RealtimeCallMutation>
        // An unauthorized failure is only reported while its room is still the active one.
        if (result is ApiResult.Failure && result.error is ApiFailure.Unauthorized) {
            if (activity.activeRoomId == descriptor.roomId) {
                activity.handleRecoveryFailure(result.error)
            }
            return Unit
        }
        if (!activity.isCurrentRecovery(sequence, descriptor.roomId)) {
            return Unit
        }
        when (result) {
            is ApiResult.Success -> {
                // There are three outcomes. A call that does not match the descriptor keeps the
                // descriptor, an ended call is applied directly, and a still-open call is saved as
                // pending and shown in the recovery bar.
                if (!matchesCall(sequence, descriptor, result.value.call)) {
                    activity.preserveDescriptorAfterMismatch(descriptor)
                } else if (result.value.call.ended) {
                    activity.applyRecoveredCall(sequence, descriptor, result.value.call, session, null)
                } else if (activity.recoveryStore().saveCallState(sequence, result.value.call)) {
                    activity.pendingCall = result.value.call
                    activity.pendingDescriptor = activity.recoveryStore().loadDescriptor(sequence)
                    activity.renderRecoveryBar()
                    activity.dialogRoomId = ""
                    activity.showToast("结束操作已提交，结果仍待服务器确认")
                } else {
                    activity.showToast("结束结果暂时无法安全保存，已保留原幂等操作等待复核")
                }
            }
            is ApiResult.Failure -> {
                activity.handleRecoveryFailure(result.error)
            }
        }
            }
            else -> {
        val owner = owner as ProfileScreen
        val descriptor = descriptor as SessionProof
        val session = session as AuthSession

        val result = result as ApiResult<AuthUser>
        // A stale response returns before requestInFlight is cleared, so the flag stays as the
        // newer request set it.
        if (sequence != owner.requestSeq) {
            return Unit
        }
        owner.requestInFlight = false
        // The in-flight flag is cleared before the proof check, so an invalid proof ends the
        // request without applying its result.
        if (!owner.userStore.isProofValid(descriptor)) return Unit
        when (result) {
            is ApiResult.Success -> {
                val activity = owner.activity
                ShareHelper.syncAvatarReviewStatus(activity, result.value)
                owner.sessionStore.updateUser(result.value)
                owner.profileStore.saveIfCurrent(result.value)
                // The stores are updated and lastLoadTime is stamped with SharedCounter.counter
                // before the profile and lists are rendered.
                owner.lastLoadTime = SharedCounter.counter
                owner.renderProfile()
                owner.renderLists()
            }
            is ApiResult.Failure -> {
                // The failure texts are set only when the session user has no followCount yet.
                // Otherwise the views keep their current descriptions.
                if (session.user.followCount == null) {
                    owner.binding.bioView.contentDescription = "关注数量同步失败"
                    owner.binding.nameView.contentDescription = "粉丝数量同步失败"
                    (owner.binding.indicatorView as TextView).contentDescription = "访客数量同步失败"
                }
            }
        }
            }
        }
        return Unit
    }
}
