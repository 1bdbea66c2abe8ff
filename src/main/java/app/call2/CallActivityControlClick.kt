/*
 * Handles taps on call-screen controls; the index given at construction picks the action. The mic,
 * speaker and camera toggles first flip the activity's own flag. On realtime calls they push the
 * new value to the media session only when the controller belongs to the logged-in user and is not
 * locally stopped. Each toggle then refreshes the UI. Indexes 2, 3 and 10 all hang up, and any
 * index outside 0 to 10 exits the call.
 */
package app.call2

import android.content.Intent
import android.view.View
import android.widget.Toast
import com.obdavio.qinghuan.call.CallActivity
import com.obdavio.qinghuan.gift.GiftStoreActivity
import com.obdavio.qinghuan.sdk.beauty.QinghuanBeautyManager

/** CallActivity 控件的点击处理，index 决定执行哪一项。 */
class CallActivityControlClick(val activity: CallActivity, val index: Int) : View.OnClickListener {

    override fun onClick(view: View) {
        when (index) {
            // When minimizing is allowed but not ready, this only sets minimizeRequested. When it
            // is ready, the flag is cleared before minimize(). When it is not allowed, permission
            // is requested instead.
            0 -> if (activity.canMinimize()) { if (activity.canMinimize()) { if (activity.isMinimizeReady()) { activity.minimizeRequested = false; activity.minimize() } else activity.minimizeRequested = true } } else activity.requestMinimizePermission()
            // On realtime calls the toast shows even when the action timeout is not scheduled for
            // a different user.
            1 -> if (activity.usesRealtime) { val realtimeController = activity.realtimeController; if (realtimeController.isLoggedInUserCurrent()) realtimeController.scheduleActionTimeout(); Toast.makeText(activity, "正在检查实时连接状态", Toast.LENGTH_SHORT).show() } else activity.checkConnection()
            2 -> activity.hangUp()
            3 -> activity.hangUp()
            // The toggled flag is also stored in sessionClosed. The toast reads the flag after the
            // toggle, so true shows the muted message.
            4 -> { activity.showControls(); activity.micMuted = !activity.micMuted; if (activity.usesRealtime) { val realtimeController = activity.realtimeController; val n = activity.micMuted; if (realtimeController.isLoggedInUserCurrent() && !realtimeController.localStopped) { realtimeController.sessionClosed = n; realtimeController.mediaSession?.cloud?.muteLocalAudio(n) } }; activity.updateUi(); Toast.makeText(activity, if (activity.micMuted) "麦克风已静音" else "麦克风已打开", Toast.LENGTH_SHORT).show() }
            // Audio route 0 is used when the speaker is on and 1 otherwise. The same value is
            // mirrored into allowRecovery.
            5 -> { activity.showControls(); activity.speakerOn = !activity.speakerOn; if (activity.usesRealtime) { val realtimeController = activity.realtimeController; val o = activity.speakerOn; if (realtimeController.isLoggedInUserCurrent() && !realtimeController.localStopped) { realtimeController.allowRecovery = o; realtimeController.mediaSession?.cloud?.setAudioRoute(if (o) 0 else 1) } }; activity.updateUi() }
            // The beauty filter is refreshed only when the session mode is VIDEO.
            6 -> { activity.showControls(); activity.frontCamera = !activity.frontCamera; if (activity.usesRealtime) { val realtimeController = activity.realtimeController; val p = activity.frontCamera; if (realtimeController.isLoggedInUserCurrent() && !realtimeController.localStopped) { realtimeController.allowCreate = p; realtimeController.mediaSession?.frontCamera = p; realtimeController.mediaSession?.cloud?.deviceManager?.switchCamera(p); if (realtimeController.mediaSession?.mode == CallMode.VIDEO) QinghuanBeautyManager.refresh() } }; activity.updateUi(); Toast.makeText(activity, "已切换到${if (activity.frontCamera) "前置" else "后置"}镜头", Toast.LENGTH_SHORT).show() }
            // A null current person throws IllegalArgumentException before the gift store starts.
            7 -> { activity.showControls(); activity.startActivity(Intent(activity, GiftStoreActivity::class.java).putExtra("target_person", activity.currentPerson() ?: throw IllegalArgumentException("Required value was null.")).putExtra("compact_layout", true)) }
            8 -> activity.binding.actionButton.performClick()
            // Shows controls only for a connected video call whose controls are hidden; otherwise
            // the tap does nothing.
            9 -> if (activity.callState == CallState.CONNECTED && activity.callMode() == CallMode.VIDEO && !activity.controlsVisible) activity.showControls()
            10 -> activity.hangUp()
            else -> activity.exitCall()
        }
    }
}
