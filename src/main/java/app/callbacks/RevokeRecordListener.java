/*
 * Confirm handler for revoking a safety record. On click it disables the activity's withdraw view,
 * if there is one. It then sends a revoke request with the record's id, kind and client request
 * id, handing showResult to the ResultCallback that receives the response.
 */
package app.callbacks;

import android.content.DialogInterface;
import android.widget.TextView;

import app.callback.ResultCallback;

import com.obdavio.qinghuan.network.QinghuanApiClient;
import com.obdavio.qinghuan.safety.SafetyRecordDetailActivity;

public final class RevokeRecordListener implements DialogInterface.OnClickListener {
    public final SafetyRecordDetailActivity activity;
    public final boolean showResult;

    public RevokeRecordListener(SafetyRecordDetailActivity activity, boolean showResult) {
        this.activity = activity;
        this.showResult = showResult;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        SafetyRecordDetailActivity activity = this.activity;
        // The view is disabled before the request goes out, so it cannot start a second revoke
        // while one is pending. The null check covers a layout that lacks this view.
        TextView textView = activity.withdrawView;
        if (textView != null) {
            textView.setEnabled(false);
        }
        ((QinghuanApiClient) activity.apiClient.getValue()).revokeSafetyRecord(activity.getRecord().getId(), activity.getRecord().getKind(), activity.getRecord().getClientRequestId(), new ResultCallback(activity, this.showResult, 2));
    }
}
