/*
 * A deferred action for the photo viewer, where the mode picks what invoke does. Mode 0 builds an
 * API client, 1 finishes the activity, 2 and the default move the index by -1 and +1, and 3 sends
 * a like for the photo on screen. Mode 0 returns the new client, and every other mode returns
 * Unit.
 */
package app.profile;

import com.obdavio.qinghuan.network.QinghuanApiClient;
import com.obdavio.qinghuan.network.RemotePhoto;
import com.obdavio.qinghuan.profile.ProfilePhotoViewerActivity;

import callbacks.ApiResultHandler;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;

public final class PhotoViewerAction implements Function0 {

    public final int mode;
    public final ProfilePhotoViewerActivity activity;

    public PhotoViewerAction(ProfilePhotoViewerActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        int mode = this.mode;
        ProfilePhotoViewerActivity activity = this.activity;
        switch (mode) {
            case 0: {
                int flag = ProfilePhotoViewerActivity.PLACEHOLDER_INT;
                // Unlike the other modes, this one acts as a factory and returns a new client
                // bound to the activity each time it is called.
                return new QinghuanApiClient(activity);
            }
            case 1: {
                int flag = ProfilePhotoViewerActivity.PLACEHOLDER_INT;
                activity.finish();
                return Unit.INSTANCE;
            }
            case 2: {
                int flag = ProfilePhotoViewerActivity.PLACEHOLDER_INT;
                activity.shiftIndex(-1);
                return Unit.INSTANCE;
            }
            case 3: {
                // getOrNull yields null for an empty list or an index out of range, so the like
                // request is then skipped.
                RemotePhoto photo = (RemotePhoto) CollectionsKt.getOrNull(activity.photos, activity.currentIndex);
                // Photos already liked are skipped, and so is any tap while busy is set, which
                // keeps a second like request from starting before the first one's result.
                if (photo != null && !photo.getLiked() && !activity.busy) {
                    // busy is set and the UI refreshed before the network call, so the busy state
                    // is visible at once. ApiResultHandler in mode 9 receives the activity and the
                    // photo for the reply.
                    activity.busy = true;
                    activity.refreshUi();
                    QinghuanApiClient client = activity.getApiClient();
                    String photoId = photo.getId();
                    ApiResultHandler handler = new ApiResultHandler(activity, photo, 9);
                    client.likePhoto(photoId, handler);
                }
                return Unit.INSTANCE;
            }
            default: {
                int flag = ProfilePhotoViewerActivity.PLACEHOLDER_INT;
                activity.shiftIndex(1);
                return Unit.INSTANCE;
            }
        }
    }
}
