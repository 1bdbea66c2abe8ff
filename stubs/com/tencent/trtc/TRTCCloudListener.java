// Stand-in for Tencent TRTC's event listener (com.tencent.trtc.TRTCCloudListener): the TRTC SDK can't be had.
// Every event has an empty default; the stand-in TRTCCloud delivers them on the main thread.
package com.tencent.trtc;

import android.os.Bundle;

public abstract class TRTCCloudListener {
    /** Positive: the room was entered after that many milliseconds; negative: an error code. */
    public void onEnterRoom(long result) {
    }

    public void onRemoteUserEnterRoom(String userId) {
    }

    public void onRemoteUserLeaveRoom(String userId, int reason) {
    }

    public void onUserVideoAvailable(String userId, boolean available) {
    }

    public void onUserAudioAvailable(String userId, boolean available) {
    }

    public void onConnectionLost() {
    }

    public void onTryToReconnect() {
    }

    public void onConnectionRecovery() {
    }

    public void onError(int errCode, String errMsg, Bundle extraInfo) {
    }

    /** Local video processing hook (used by the beauty renderer). */
    public interface TRTCVideoFrameListener {
        void onGLContextCreated();

        int onProcessVideoFrame(TRTCCloudDef.TRTCVideoFrame srcFrame, TRTCCloudDef.TRTCVideoFrame dstFrame);

        void onGLContextDestory();
    }
}
