/*
 * Completes a poster share or save step once an image Uri, or null, is known. Both branches first
 * check that the activity is neither finishing nor destroyed, and otherwise return silently, so
 * nothing is shown for a screen that is going away.
 */
package app.callback;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.obdavio.qinghuan.invite.InvitationPosterActivity;

public final class InvitePosterTask implements Runnable {
    // 0 shares the poster image, anything else reports the save result
    public final int action;
    public final InvitationPosterActivity activity;
    public final Uri imageUri;

    public InvitePosterTask(InvitationPosterActivity invitationPosterActivity, Uri uri, int i) {
        this.action = i;
        this.activity = invitationPosterActivity;
        this.imageUri = uri;
    }

    @Override
    public final void run() {
        int i = this.action;
        Uri uri = this.imageUri;
        InvitationPosterActivity invitationPosterActivity = this.activity;
        switch (i) {
            case 0: {
                int flag = InvitationPosterActivity.defaultFlags;
                if (!invitationPosterActivity.isFinishing() && !invitationPosterActivity.isDestroyed()) {
                    // A null Uri means no image is available, so the user gets a retry toast
                    // instead of an empty share.
                    if (uri == null) {
                        Toast.makeText(invitationPosterActivity, "分享图片生成失败，请重试", 0).show();
                        return;
                    }
                    Intent intent = new Intent("android.intent.action.SEND");
                    intent.setType("image/png");
                    intent.putExtra("android.intent.extra.STREAM", uri);
                    intent.setClipData(ClipData.newUri(invitationPosterActivity.getContentResolver(), "清欢邀请海报", uri));
                    // Flag 1 is FLAG_GRANT_READ_URI_PERMISSION. Together with the ClipData set
                    // above, it lets the app picked in the chooser read the content Uri.
                    intent.addFlags(1);
                    invitationPosterActivity.startActivity(Intent.createChooser(intent, "分享清欢邀请海报"));
                    return;
                }
                return;
            }
            default: {
                int flag = InvitationPosterActivity.defaultFlags;
                if (!invitationPosterActivity.isFinishing() && !invitationPosterActivity.isDestroyed()) {
                    // The same null check picks between the success toast and the failure toast;
                    // duration 0 is Toast.LENGTH_SHORT.
                    Toast.makeText(invitationPosterActivity, uri != null ? "邀请海报已保存到相册" : "保存失败，请重试", 0).show();
                    return;
                }
                return;
            }
        }
    }
}
