/*
 * Asks the server for the current call's status once per run. Nothing is sent unless a call
 * exists, the logged-in user is still current, the call has not ended and the action queue is
 * active. The request takes a new version from the action-request slot and is attached to that
 * slot under it. The callback receives that version together with the cancel epoch, call epoch and
 * room id read at send time, plus this runnable and the listener.
 */
package app.call2;

import com.obdavio.qinghuan.network.ApiRequestSlot;
import com.obdavio.qinghuan.network.QinghuanApiClient;
import com.obdavio.qinghuan.network.RealtimeCall;

public final class StatusRunnable implements Runnable {
    public final RealtimeCallController controller;
    public final CallListener listener;

    public StatusRunnable(RealtimeCallController controller, CallListener listener) {
        this.controller = controller;
        this.listener = listener;
    }

    public final void run() {
        final RealtimeCallController controller = this.controller;
        final ApiRequestSlot slot = controller.actionRequest;
        final RealtimeCall call = controller.currentCall;
        if (call != null) {
            if (controller.isLoggedInUserCurrent()) {
                if (call.getEnded()) return;
                if (controller.actionQueue.active) {
                    long cancelEpoch = controller.cancelEpoch;
                    long observedCallEpoch = controller.callEpoch;
                    String roomId = call.getRoomId();
                    final long version = slot.begin();
                    QinghuanApiClient apiClient = controller.apiClient;
                    String roomId2 = call.getRoomId();
                    ConversationSettingSync syncCallback = new ConversationSettingSync(
                        controller, version, cancelEpoch, roomId, observedCallEpoch, this, listener
                    );
                    slot.attach(version, apiClient.realtimeCallStatus(roomId2, syncCallback));
                }
            }
        }
    }
}
