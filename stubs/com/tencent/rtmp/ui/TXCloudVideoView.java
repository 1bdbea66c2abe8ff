// Stand-in for Tencent TRTC's video view (com.tencent.rtmp.ui.TXCloudVideoView): the TRTC SDK can't be had.
// A plain FrameLayout the local preview and the remote video are "rendered" into.
package com.tencent.rtmp.ui;

import android.content.Context;
import android.widget.FrameLayout;

public class TXCloudVideoView extends FrameLayout {
    public TXCloudVideoView(Context context) {
        super(context);
    }
}
