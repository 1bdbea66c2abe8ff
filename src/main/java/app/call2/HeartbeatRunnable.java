/*
 * Sends one heartbeat for the controller's current call, reporting a status word derived from
 * media and peer readiness. Nothing is sent unless a call exists, the logged-in user is still
 * current, the call has neither stopped locally nor ended, a media session exists and the action
 * queue is active. Each request is stamped with a new version from the heartbeat slot and attached
 * to that slot. The callback receives the version, the epochs and the room id as they were read at
 * send time.
 */
package app.call2;

import com.obdavio.qinghuan.network.ApiRequestSlot;
import com.obdavio.qinghuan.network.QinghuanApiClient;
import com.obdavio.qinghuan.network.RealtimeCall;

public final class HeartbeatRunnable implements Runnable {
    public final RealtimeCallController controller;
    public final CallListener listener;

    public HeartbeatRunnable(RealtimeCallController controller, CallListener listener) {
        this.controller = controller;
        this.listener = listener;
    }

    public final void run() {
        final RealtimeCallController controller = this.controller;
        final ApiRequestSlot slot = controller.heartbeatSlot;
        final RealtimeCall call = controller.currentCall;
        if (call != null) {
            if (controller.isLoggedInUserCurrent()) {
                boolean stopped = controller.localStopped;
                boolean ended = call.getEnded();
                if (!stopped && !ended && controller.mediaSession != null && controller.actionQueue.active) {
                    String roomId = call.getRoomId();
                    long mediaEpoch = controller.mediaEpoch;
                    long observedCallEpoch = controller.callEpoch;
                    boolean hasMediaSession = controller.mediaSession != null;
                    boolean mediaReady = controller.mediaReady;
                    boolean mediaRequested = controller.mediaRequested;
                    boolean peerReady = controller.peerReady;
                    // True only when all four resources are ready. It is sent alongside the status
                    // word, which is computed separately from the current readiness flags.
                    boolean allResourcesReady = hasMediaSession && mediaReady && mediaRequested && peerReady;
                    // The version is taken before the request is made, so the same number both
                    // stamps the callback and registers the request in the slot.
                    final long version = slot.begin();
                    QinghuanApiClient apiClient = controller.apiClient;
                    String roomId2 = call.getRoomId();
                    boolean alive = call.getConnected();
                    boolean currentMediaReady = controller.mediaReady;
                    boolean currentMediaRequested = controller.mediaRequested;
                    boolean currentPeerReady = controller.peerReady;
                    String status;
                    // Status rules: not requested gives reconnecting, and requested but not ready
                    // gives media_wait. Ready, connected and with the peer ready gives connected,
                    // while ready but not connected gives joining. Ready and connected without the
                    // peer stays media_wait; for example, requested, ready and connected with the
                    // peer not ready yields media_wait.
                    if (!currentMediaRequested) {
                        status = "reconnecting";
                    } else {
                        status = "media_wait";
                        if (currentMediaReady) {
                            if (alive && currentPeerReady) {
                                status = "connected";
                            } else if (!alive) {
                                status = "joining";
                            }
                        }
                    }

                    ConversationSettingSync syncCallback = new ConversationSettingSync(
                         controller, version, mediaEpoch, roomId, observedCallEpoch, listener, this
                    );
                    slot.attach(version, apiClient.realtimeCallHeartbeat(roomId2, status, allResourcesReady, syncCallback));
                }
            }
        }
    }
}
