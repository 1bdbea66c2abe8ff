// Stand-in for Tencent TRTC's log helper (com.tencent.liteav.base.util.LiteavLog): the TRTC SDK can't be had.
// Writes to the Android log.
package com.tencent.liteav.base.util;

import android.util.Log;

public final class LiteavLog {
    private LiteavLog() {
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }
}
