/*
 * Ends a realtime call from a dialog button. It first claims the end action in the activity's
 * recovery store, then either replays the saved claim or shows a toast when the claim is pending
 * or unavailable.
 */
package app.feed

import android.content.DialogInterface
import com.obdavio.qinghuan.call.RealtimeCallRecoveryDescriptor
import com.obdavio.qinghuan.main.MainActivity
import com.obdavio.qinghuan.network.RealtimeCall
import app.call2.CallEndPending
import app.call2.CallEndUnavailable
import app.call2.ReadyCreate

class EndCallClickListener(
    val activity: MainActivity,
    val requestId: Long,
    val descriptor: RealtimeCallRecoveryDescriptor,
    val call: RealtimeCall
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        // The action is finish unless the server last reported ringing; a ringing incoming call is
        // rejected and a ringing outgoing one is cancelled.
        when (
                activity.recoveryStore().acquireCall(
                    requestId,
                    descriptor.roomId,
                    if (descriptor.lastServerState != "ringing") "finish" else if (descriptor.direction == "incoming") "reject" else "cancel"
                )
        ) {
            is ReadyCreate -> {
                // The descriptor is reloaded from the store, and a null result aborts with the
                // same toast as an unavailable claim.
                val saved =
                    activity.recoveryStore().loadDescriptor(requestId)
                if (saved == null) {
                    activity.showToast("无法安全保存结束操作，请稍后重试")
                    return
                }
                // Set before replayTerminalClaim so the pending end is recorded while it runs.
                activity.pendingDescriptor = saved
                activity.replayTerminalClaim(requestId, saved, call)
            }

            is CallEndPending -> {
                activity.showToast("正在确认上一项通话结束操作")
            }

            CallEndUnavailable -> {
                activity.showToast("无法安全保存结束操作，请稍后重试")
            }
        }
    }
}
