/*
 * Dialog button handler for a remote safety event. Both modes pass the event to the owner's
 * readEvent. The non-zero mode then also requests safety records through the owner's feedback
 * request slot and delivers the response to an ApiResultCallback that carries the same event.
 */
package app.callbacks;

import android.content.DialogInterface;

import com.obdavio.qinghuan.network.ApiRequestSlot;
import com.obdavio.qinghuan.network.RemoteSafetyEvent;

import app.feed.ApiResultCallback;

public final class RecordDeleteListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final SafetyEventController owner;
    public final RemoteSafetyEvent event;

    public RecordDeleteListener(SafetyEventController owner, RemoteSafetyEvent event, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.event = event;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (this.mode) {
            case 0:
                this.owner.readEvent(this.event);
                return;
            default:
                RemoteSafetyEvent event = this.event;
                SafetyEventController owner = this.owner;
                owner.readEvent(event);
                ApiRequestSlot slot = owner.feedbackSlot;
                // begin issues a token for this request. The same token goes both to attach, along
                // with the in-flight call, and to the callback, which ties the response to this
                // request.
                long token = slot.begin();
                slot.attach(token, owner.apiClient.safetyRecords(1, 100, new ApiResultCallback(owner, token, event, 1)));
                return;
        }
    }
}
