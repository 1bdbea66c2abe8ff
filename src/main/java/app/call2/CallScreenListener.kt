/*
 * Connects CallActivity to call events by turning each CallListener callback into changes of the
 * activity's fields and screen. The error, media-change and peer-message paths each blank the
 * realtime room, token, URL and pending-connect values, stop the foreground service and reset the
 * call. They differ in what follows: showing an error, finishing, or leaving for another screen.
 * onCallEnded handles every call update from the server, deriving network and call state from the
 * call's flags in a fixed order, and may restore a floating call window. Most callbacks first
 * check realtimeController.localStopped and then do nothing or hold the CONNECTING state.
 */
package app.call2

import android.content.Intent
import android.view.ViewGroup
import android.widget.Toast
import app.auth.AuthSessionStore
import app.service.stopCallForegroundService
import com.bumptech.glide.c_2
import com.obdavio.qinghuan.SplashActivity
import com.obdavio.qinghuan.call.CallActivity
import com.obdavio.qinghuan.main.MainActivity
import com.obdavio.qinghuan.network.RealtimeCall

class CallScreenListener(private val activity: CallActivity) : CallListener {
    /**
     * Unlike onMediaChanged, elapsedSeconds is left as is and the activity stays open to show the
     * error.
     */
    override fun onState(state: CallErrorInfo) {
        activity.realtimeRoomId = ""
        activity.realtimeToken = ""
        activity.realtimeUrl = ""
        activity.pendingConnectRoomId = ""
        activity.dismissed = false
        activity.stopCallForegroundService(true)
        activity.resetCallState()
        activity.callState = CallState.ENDED
        activity.networkState = NetworkState.STABLE
        activity.clearWindowFlags()
        activity.showError(state)
    }

    /**
     * onHangup, onAccepted and onRinging act only while local media has not been stopped.
     */
    override fun onHangup() {
        if (!activity.realtimeController.localStopped) activity.hangUp()
    }

    override fun onAccepted() {
        if (!activity.realtimeController.localStopped) activity.handleAccepted()
    }

    override fun onCallEnded(call: RealtimeCall) {
        activity.applyCallState(call)
        activity.call = call
        activity.showCall(call)
        activity.serverActiveSeconds = call.activeSeconds
        // A connected call with media gives STABLE, a connected call without media gives
        // RECONNECTING, and a call that is not connected keeps the current network state.
        val networkState = if (call.connected) {
            if (activity.realtimeController.isMediaConnected()) {
                NetworkState.STABLE
            } else {
                NetworkState.RECONNECTING
            }
        } else {
            activity.networkState
        }
        // Suppose 40 seconds are shown, the server reports 35 and the state is RECONNECTING: 40
        // stays. Once the call ends, 35 is shown.
        val elapsed = activity.elapsedSeconds
        // While reconnecting the shown duration is kept until the call ends.
        activity.elapsedSeconds =
            if (networkState != NetworkState.RECONNECTING || call.ended) call.activeSeconds else elapsed
        // Branch order matters: ended first, then local stop, incoming ringing, connected,
        // accepted, and otherwise ringing. For example, a call that is both accepted and connected
        // takes the connected branch.
        if (call.ended) {
            activity.showCallEnded(call)
        } else if (activity.realtimeController.localStopped) {
            activity.pendingConnectRoomId = ""
            activity.callState = CallState.CONNECTING
            activity.networkState = NetworkState.STABLE
        } else if (activity.incoming && call.state == "ringing") {
            activity.callState = CallState.INCOMING
        } else if (call.connected) {
            when (activity.checkReadiness(call)) {
                CallReadiness.READY -> {
                    activity.callState = CallState.CONNECTED
                    activity.networkState = networkState
                }
                CallReadiness.NEEDS_CONNECT -> {
                    activity.pendingConnectRoomId = call.roomId
                    activity.callState = CallState.CONNECTING
                }
                // BLOCKED returns before rendering, the UI update, the float restore and the
                // timer.
                CallReadiness.BLOCKED -> return
            }
        } else if (call.accepted) {
            activity.callState = CallState.CONNECTING
            activity.joinCall(call)
        } else {
            activity.callState = CallState.RINGING
        }
        activity.renderCall(call)
        activity.updateUi()
        // A float restore runs only after reaching CONNECTED with a floating pending record. The
        // record is then replaced with a non-floating one and restorePending is cleared, so the
        // restore happens once.
        if (activity.callState == CallState.CONNECTED && CallFloatManager.restorePending && CallFloatManager.pendingInfo != null) {
            // requireNotNull throws if no current person is available.
            val p = requireNotNull(activity.currentPerson())
            val rid = call.roomId
            val m = activity.currentMode()
            val info = CallFloatManager.pendingInfo
            if (info != null && CallFloatManager.restorePending && info.floating && !p.id.isBlank()) {
                CallFloatManager.pendingInfo = CallInfo(p.id, rid, m, false)
                CallFloatManager.restorePending = false
                val floatView = c_2.a
                if (floatView?.parent is ViewGroup) {
                    (floatView.parent as ViewGroup).removeView(c_2.a)
                }
                // CallActivity is relaunched with the person id and mode name, using SINGLE_TOP
                // and REORDER_TO_FRONT, and the next line turns off the transition animation.
                activity.startActivity(
                    Intent(activity, CallActivity::class.java).putExtra("person_id", p.id)
                        .putExtra("mode", m.name).addFlags(
                            Intent.FLAG_ACTIVITY_SINGLE_TOP or
                                    Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                        )
                )
                activity.overridePendingTransition(0, 0)
            }
        }
        // The timer starts on each update that ends in CONNECTED, including one that restored the
        // float window.
        if (activity.callState == CallState.CONNECTED) {
            activity.startTimer()
        }
    }

    /**
     * The message is ignored, and the status line shows the mode label with a retry notice.
     */
    override fun onRoomError(message: String) {
        activity.apply {
            binding.statusText.text = "${currentMode().label}通话 · 正在重试连接"
        }
    }

    override fun onConnected() {
        if (activity.realtimeController.localStopped) {
            return
        }
        // onConnected never moves the state back from CONNECTED.
        if (activity.callState != CallState.CONNECTED) {
            activity.callState = CallState.CONNECTING
        }
        activity.updateUi()
    }

    override fun onCallAttached(call: RealtimeCall) {
        activity.applyCallState(call)
        activity.call = call
        activity.roomId = call.roomId
        // With local media stopped, the attach holds CONNECTING. Otherwise the state becomes
        // RINGING and checkReadiness is called, with its result unused.
        if (activity.realtimeController.localStopped) {
            activity.callState = CallState.CONNECTING
            activity.updateUi()
            return
        }
        activity.callState = CallState.RINGING
        activity.updateUi()
        activity.checkReadiness(call)
    }

    override fun onStatusChanged(
        action: CallAction,
        call: RealtimeCall,
    ) {
        activity.showCall(call)
        when (action) {
            // ACCEPT joins only when the screen is not dismissed and local media is running.
            CallAction.ACCEPT -> if (!activity.dismissed && !activity.realtimeController.localStopped) activity.joinCall(call)
            CallAction.REJECT,
            CallAction.CANCEL,
            CallAction.HANGUP,
            -> if (call.ended) {
                activity.showCallEnded(call)
            } else {
                Toast.makeText(activity, "结束操作已提交，正在向服务器确认结果", Toast.LENGTH_LONG).show()
                if (activity.realtimeController.isLoggedInUserCurrent()) {
                    activity.realtimeController.scheduleActionTimeout()
                }
            }
        }
    }

    override fun onRinging() {
        if (!activity.realtimeController.localStopped) activity.hangUp()
    }

    override fun onReconnecting() {
        if (activity.realtimeController.localStopped) {
            return
        }
        val callActivity = activity
        // The state falls back to CONNECTING only for an existing call that is READY.
        if (callActivity.call != null && callActivity.checkReadiness(callActivity.call!!) == CallReadiness.READY) {
            callActivity.callState = CallState.CONNECTING
            callActivity.updateUi()
        }
    }

    /**
     * This is a full teardown that also zeroes elapsedSeconds and finishes the activity.
     */
    override fun onMediaChanged(reason: EndReason) {
        activity.realtimeRoomId = ""
        activity.realtimeToken = ""
        activity.realtimeUrl = ""
        activity.pendingConnectRoomId = ""
        activity.dismissed = false
        activity.stopCallForegroundService(true)
        activity.resetCallState()
        activity.callState = CallState.ENDED
        activity.networkState = NetworkState.STABLE
        activity.elapsedSeconds = 0
        activity.clearWindowFlags()
        activity.finish()
    }

    /**
     * Media is stopped first, and the foreground service is stopped with false, unlike the other
     * teardowns.
     */
    override fun onPeerMessage(message: String) {
        activity.realtimeController.stopMedia()
        activity.realtimeRoomId = ""
        activity.realtimeToken = ""
        activity.realtimeUrl = ""
        activity.pendingConnectRoomId = ""
        activity.dismissed = false
        activity.stopCallForegroundService(false)
        activity.resetCallState()
        // A fresh AuthSessionStore is read once for the toast text and again for the target: no
        // session sends the user to SplashActivity in a cleared task, and otherwise MainActivity
        // is brought to the front.
        Toast.makeText(
            activity,
            if (AuthSessionStore(activity).loadSession() == null) {
                "登录已失效；通话恢复描述已保留，请重新登录后核对"
            } else {
                "$message；媒体已停止，请从首页恢复入口重新核对"
            },
            Toast.LENGTH_LONG,
        ).show()
        activity.startActivity(
            if (AuthSessionStore(activity).loadSession() == null) {
                Intent(activity, SplashActivity::class.java).addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                )
            } else {
                Intent(activity, MainActivity::class.java).addFlags(
                    Intent.FLAG_ACTIVITY_SINGLE_TOP or
                            Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                )
            }
        )
        activity.finish()
    }
}
