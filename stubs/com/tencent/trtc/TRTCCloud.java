// Stand-in for Tencent TRTC's cloud (com.tencent.trtc.TRTCCloud): the TRTC SDK and its realtime media
// server can't be had. One process-wide instance, as the app expects. enterRoom "enters" the room and reports
// onEnterRoom through the listeners on the main thread; what the remote side does (a user enters, leaves,
// turns audio or video on) is not known here and is driven through emit(...) by whoever plays the media server
// (the tests). The local devices (camera, microphone, audio route) are plain state.
package com.tencent.trtc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.tencent.rtmp.ui.TXCloudVideoView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class TRTCCloud {
    private static TRTCCloud instance;
    private static boolean consoleEnabled;
    private static int logLevel;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<TRTCCloudListener> listeners = new CopyOnWriteArrayList<>();
    private final TXDeviceManager deviceManager = new TXDeviceManager();

    /** Room currently entered, or null. */
    public TRTCCloudDef.TRTCParams currentRoom;
    /** Scene passed to enterRoom (0 video call, 2 audio call). */
    public int currentScene = -1;
    public boolean localAudioStarted;
    public boolean localAudioMuted;
    public int audioRoute;
    public TXCloudVideoView localPreview;
    public final List<String> remoteViews = new ArrayList<>();
    public TRTCCloudDef.TRTCRenderParams localRenderParams;
    public TRTCCloudDef.TRTCVideoEncParam videoEncoderParam;
    public TRTCCloudListener.TRTCVideoFrameListener videoFrameListener;
    private boolean defaultRecvAudio = true;
    private boolean defaultRecvVideo = true;

    private TRTCCloud() {
    }

    public static synchronized TRTCCloud sharedInstance(Context context) {
        if (instance == null) instance = new TRTCCloud();
        return instance;
    }

    public static void setConsoleEnabled(boolean enabled) {
        consoleEnabled = enabled;
    }

    public static void setLogLevel(int level) {
        logLevel = level;
    }

    public void addListener(TRTCCloudListener listener) {
        if (listener != null && !listeners.contains(listener)) listeners.add(listener);
    }

    public void removeListener(TRTCCloudListener listener) {
        listeners.remove(listener);
    }

    public void setDefaultStreamRecvMode(boolean autoRecvAudio, boolean autoRecvVideo) {
        defaultRecvAudio = autoRecvAudio;
        defaultRecvVideo = autoRecvVideo;
    }

    /** Enters the room; a room id or user id that is missing makes onEnterRoom report a negative code. */
    public void enterRoom(TRTCCloudDef.TRTCParams params, int scene) {
        final long started = SystemClock.elapsedRealtime();
        final boolean valid = params != null && params.userId != null && !params.userId.isEmpty()
            && params.strRoomId != null && !params.strRoomId.isEmpty();
        if (valid) {
            currentRoom = params;
            currentScene = scene;
        }
        emit(listener -> listener.onEnterRoom(valid ? Math.max(1L, SystemClock.elapsedRealtime() - started) : -3316L));
    }

    public void exitRoom() {
        currentRoom = null;
        currentScene = -1;
        remoteViews.clear();
    }

    public void startLocalAudio(int quality) {
        localAudioStarted = true;
    }

    public void muteLocalAudio(boolean mute) {
        localAudioMuted = mute;
    }

    public void setAudioRoute(int route) {
        audioRoute = route;
    }

    public void startLocalPreview(boolean frontCamera, TXCloudVideoView view) {
        deviceManager.front = frontCamera;
        localPreview = view;
    }

    public void stopLocalPreview() {
        localPreview = null;
    }

    public void startRemoteView(String userId, int streamType, TXCloudVideoView view) {
        if (!remoteViews.contains(userId)) remoteViews.add(userId);
    }

    public void stopRemoteView(String userId, int streamType) {
        remoteViews.remove(userId);
    }

    public void setLocalRenderParams(TRTCCloudDef.TRTCRenderParams params) {
        localRenderParams = params;
    }

    public void setVideoEncoderParam(TRTCCloudDef.TRTCVideoEncParam param) {
        videoEncoderParam = param;
    }

    /** Installs (or with null removes) the local frame hook; 0 means accepted. */
    public int setLocalVideoProcessListener(int pixelFormat, int bufferType, TRTCCloudListener.TRTCVideoFrameListener listener) {
        videoFrameListener = listener;
        return 0;
    }

    public TXDeviceManager getDeviceManager() {
        return deviceManager;
    }

    /** Delivers one event to every listener on the main thread (the media server's side of the room). */
    public void emit(Consumer<TRTCCloudListener> event) {
        mainHandler.post(() -> {
            for (TRTCCloudListener listener : listeners) event.accept(listener);
        });
    }

    /** Camera of the device. */
    public static class TXDeviceManager {
        boolean front = true;

        public boolean isFrontCamera() {
            return front;
        }

        public int switchCamera(boolean frontCamera) {
            front = frontCamera;
            return 0;
        }
    }
}
