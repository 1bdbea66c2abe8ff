/*
 * Turns TRTC room callbacks into updates on the call runtime for one RealtimeCallSession.
 * Remote-user callbacks are ignored unless the id equals the session's non-blank expected remote
 * user, and matching ones record that id on the session. Most work runs through withActiveCall, so
 * events from a call that is no longer current change nothing. Losing the connection closes the
 * call directly. Remote video in VIDEO mode, or remote audio in VOICE mode, marks the call
 * connected.
 */
package app.realtime

import android.os.Bundle
import android.view.View
import app.call2.CallMode
import app.call2.CallRuntime
import app.realtime2.CallStateUpdater
import com.tencent.rtmp.ui.TXCloudVideoView
import com.tencent.trtc.TRTCCloudListener
import com.obdavio.qinghuan.network.PreparedRealtimeCall

internal class RealtimeCloudListener(
    private val session: RealtimeCallSession,
    private val remoteVideoView: TXCloudVideoView?,
) : TRTCCloudListener() {

    /**
     * A positive result counts as success: media is marked requested and a create timeout is
     * scheduled. Zero or negative shows an error instead.
     */
    override fun onEnterRoom(result: Long) {
        session.remoteJoined = result > 0L
        if (session.remoteJoined) {
            session.listener.withActiveCall {
                mediaRequested = true
                logger.onRoomEntered()
                scheduleCreateTimeout()
            }
        } else {
            session.listener.withActiveCall {
                showError("进入实时通话房间失败")
            }
        }
    }

    override fun onRemoteUserEnterRoom(userId: String?) {
        val remoteUserId = userId.takeIf {
            session.expectedRemoteUserId.isNotBlank() && it == session.expectedRemoteUserId
        } ?: return
        session.remoteUserId = remoteUserId
        session.listener.withActiveCall {
            logger.onRemoteUserEntered()
        }
    }

    /**
     * Acts only if the leaving user is both the expected user and the recorded remote user. It
     * clears peer readiness, clears remote readiness only while the local side isn't ready, and
     * restarts the timeouts.
     */
    override fun onRemoteUserLeaveRoom(userId: String, reason: Int) {
        if (
            session.expectedRemoteUserId.isBlank() ||
            userId != session.expectedRemoteUserId ||
            userId != session.remoteUserId
        ) {
            return
        }
        session.listener.withActiveCall {
            peerReady = false
            if (!localReady) {
                remoteReady = false
            }
            logger.onCallRefresh()
            scheduleCreateTimeout()
            if (isLoggedInUserCurrent()) {
                scheduleActionTimeout()
            }
        }
    }

    /**
     * Both a lost connection and a reconnect attempt end the call at once rather than waiting for
     * recovery.
     */
    override fun onConnectionLost() {
        session.listener.onCallClosed()
    }

    override fun onTryToReconnect() {
        session.listener.onCallClosed()
    }

    override fun onConnectionRecovery() {
        session.listener.withActiveCall {
            mediaRequested = true
            if (peerReady) {
                logger.getCallMode()
            }
            scheduleCreateTimeout()
        }
    }

    override fun onError(errCode: Int, errMsg: String?, extraInfo: Bundle?) {
        val message = "实时通话异常（$errCode）"
        session.listener.withActiveCall {
            showError(message)
        }
    }

    /**
     * Available video is rendered into the remote view with stream type 0, and the view is hidden
     * again when the video goes away.
     */
    override fun onUserVideoAvailable(userId: String?, available: Boolean) {
        val remoteUserId = userId.takeIf {
            session.expectedRemoteUserId.isNotBlank() && it == session.expectedRemoteUserId
        } ?: return
        val renderer = remoteVideoView
        if (available) {
            session.remoteUserId = remoteUserId
            renderer?.apply {
                visibility = View.VISIBLE
                session.cloud.startRemoteView(remoteUserId, 0, this)
            }
            if (session.mode == CallMode.VIDEO) {
                session.listener.onCallConnected()
                return
            }
        } else {
            session.cloud.stopRemoteView(remoteUserId, 0)
            renderer?.visibility = View.GONE
        }
    }

    override fun onUserAudioAvailable(userId: String?, available: Boolean) {
        val remoteUserId = userId.takeIf {
            session.expectedRemoteUserId.isNotBlank() && it == session.expectedRemoteUserId
        } ?: return
        if (session.mode != CallMode.VOICE || !available) return
        session.remoteUserId = remoteUserId
        session.listener.onCallConnected()
    }
}

// Runs the block on the call runtime only while this listener's call is still the runtime's current call.
private inline fun CallStateUpdater.withActiveCall(block: CallRuntime.() -> Unit) {
    // The generation and room id of the prepared call identify the call. The casts assume the
    // owner is a CallRuntime and the prepared call is a PreparedRealtimeCall.
    val callRuntime = owner as CallRuntime
    val roomId = (preparedCall as PreparedRealtimeCall).call.roomId
    if (callRuntime.isCurrentCall(generation, roomId)) {
        callRuntime.block()
    }
}
