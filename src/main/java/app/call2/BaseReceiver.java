/*
 * Abstract broadcast receiver base that adds only a shared RESULT_NONE constant with the value
 * zero.
 */
package app.call2;

import android.content.BroadcastReceiver;

public abstract class BaseReceiver extends BroadcastReceiver {
    public static final int RESULT_NONE = 0;
}
