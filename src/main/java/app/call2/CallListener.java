/*
 * Callback contract for realtime call events, covering lifecycle changes from ringing to hangup,
 * peer messages, room errors, and media and status changes. HeartbeatRunnable and StatusRunnable
 * hand an implementation to their request callbacks.
 */
package app.call2;

import com.obdavio.qinghuan.network.RealtimeCall;

public interface CallListener {
    void onCallEnded(RealtimeCall call);

    void onPeerMessage(String message);

    void onRoomError(String error);

    void onMediaChanged(EndReason reason);

    void onConnected();

    void onState(CallErrorInfo info);

    void onRinging();

    void onReconnecting();

    void onCallAttached(RealtimeCall call);

    void onAccepted();

    void onStatusChanged(CallAction action, RealtimeCall call);

    void onHangup();
}
