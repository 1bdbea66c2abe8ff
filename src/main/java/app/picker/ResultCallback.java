package app.picker;

import app.callback.Callback;

/** Receives the result of a media info load. */
public interface ResultCallback extends Callback {
    void onResult(Object result);
}
