/*
 * Click listener for InviteBindActivity that maps its action code to one of three outcomes. It can
 * close the activity, or ask the API client for bind records with a ResultCallback that reports
 * back to the same activity. Otherwise it launches the media picker through PickedMediaUtils, with
 * a BindResultHandler receiving the result. The clicked view is ignored.
 */
package app.callback;

import android.view.View;

import com.obdavio.qinghuan.invite.InviteBindActivity;
import com.obdavio.qinghuan.network.QinghuanApiClient;

import app.glide.PickedMediaUtils;

public final class InviteBindClickListener implements View.OnClickListener {
    // 0 closes the screen, 1 reloads the bind records, anything else opens the picker
    public final int action;
    public final InviteBindActivity activity;

    public InviteBindClickListener(InviteBindActivity inviteBindActivity, int i) {
        this.action = i;
        this.activity = inviteBindActivity;
    }

    @Override
    public final void onClick(View view) {
        int i = this.action;
        InviteBindActivity inviteBindActivity = this.activity;
        switch (i) {
            case 0: {
                int flag = InviteBindActivity.defaultFlags;
                inviteBindActivity.finish();
                return;
            }
            // There is no loading guard here, so each click issues a new bindRecords request.
            case 1: {
                int flag = InviteBindActivity.defaultFlags;
                ((QinghuanApiClient) inviteBindActivity.apiClient.getValue()).bindRecords(1, 50, new ResultCallback(inviteBindActivity, true, 0));
                return;
            }
            default: {
                int flag = InviteBindActivity.defaultFlags;
                PickedMediaUtils.launchPickerWithPermission(inviteBindActivity, 1, (kotlin.jvm.functions.Function1) new BindResultHandler(inviteBindActivity, 1));
                return;
            }
        }
    }
}
