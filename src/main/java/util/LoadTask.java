/*
 * A task that looks up media details for a key. doInBackground calls ChatNavigator for image info
 * when type is 0 and for video info for any other type. onSuccess casts the result to
 * MediaExtraInfo, cancels this task through MainThreadDispatcher, and passes the info to the
 * callback.
 */
package util;

import android.content.Context;

import app.callback.Callback;

import app.model.MediaExtraInfo;

import app.picker.ResultCallback;

import app.task.AsyncTaskBase;

import app.task.MainThreadDispatcher;

import app.util3.ChatNavigator;

public final class LoadTask extends AsyncTaskBase {

    public final int type;
    public final Context context;
    public final String key;
    public final Callback callback;

    public LoadTask(Context context, String key, Callback callback, int type) {
        super();
        this.type = type;
        this.context = context;
        this.key = key;
        this.callback = callback;
    }

    @Override
    public final Object doInBackground() {

        // Only 0 selects images; every other value, including negative ones, is treated as video.
        switch(this.type) {
            case 0:
                return ChatNavigator.getImageInfo(this.context, this.key);
            default:
                return ChatNavigator.getVideoInfo(this.context, this.key);
        }
    }

    @Override
    public final void onSuccess(Object result) {

        switch(this.type) {
            case 0:
                MediaExtraInfo imageInfo = (MediaExtraInfo)result;
                // The dispatcher cancel runs before the callback. The callback must actually be a
                // ResultCallback despite the field's Callback type, or the cast throws
                // ClassCastException.
                MainThreadDispatcher.cancel(this);
                ((ResultCallback)this.callback).onResult(imageInfo);
                break;
            default:
                MediaExtraInfo videoInfo = (MediaExtraInfo)result;
                MainThreadDispatcher.cancel(this);
                ((ResultCallback)this.callback).onResult(videoInfo);
        }
    }
}
