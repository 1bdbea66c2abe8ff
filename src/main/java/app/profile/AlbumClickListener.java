/*
 * Handles three album-screen buttons, chosen by mode: finishing the activity, opening the media
 * picker for the free photo slots, and restarting a sync. It reads the activity's photo list and
 * its canUpload, syncing, deleting and uploading flags, and it hands picker results to
 * AlbumResultHandler.
 */
package app.profile;

import android.view.View;

import app.glide.PickedMediaUtils;

import com.obdavio.qinghuan.profile.AlbumActivity;

import kotlin.ranges.RangesKt;

public final class AlbumClickListener implements View.OnClickListener {

    public final int mode;
    public final AlbumActivity activity;

    public AlbumClickListener(AlbumActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        int mode = this.mode;
        AlbumActivity activity = this.activity;
        switch (mode) {
            case 0:
                int state = AlbumActivity.DEFAULT_STATE;
                activity.finish();
                break;
            case 1:
                // the album holds at most nine photos
                int remaining = RangesKt.coerceAtLeast(9 - RangesKt.coerceAtLeast(activity.photos.size(), 0), 0);
                // With 7 photos the count is 9 - 7 = 2. With 11 photos the outer clamp turns -2
                // into 0, so the picker opens only when uploads are allowed and at least one slot
                // is free.
                if (activity.canUpload && remaining > 0) {
                    // No pick starts while any of the sync, delete or upload flags is set.
                    if (activity.syncing || activity.deleting || activity.uploading) {
                        break;
                    }

                    // The free-slot count is passed as the picker's limit.
                    PickedMediaUtils.launchPickerWithPermission(activity, remaining, new AlbumResultHandler(activity, 1));
                }
                break;
            default:
                // The stored sync error is cleared before startSync runs.
                activity.syncError = "";
                activity.startSync();
        }
    }
}
