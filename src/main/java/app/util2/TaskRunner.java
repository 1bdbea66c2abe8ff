/*
 * A single Runnable class selects one of many jobs by an integer type code and runs it against a
 * target object. Each branch casts that target to the one class it expects. Several jobs are
 * self-rescheduling loops: they do one round of work and then post themselves, or a task stored on
 * the target, back to a handler after a fixed delay until a flag on the target stops them. The
 * cache and log flushers share one shape: when marked dirty they serialize every record to one
 * encoded line each, write the whole text to a file, clear the flag and check again in 60 s. Other
 * jobs run once, such as finishing an activity, fading a view, resetting a counter or posting a
 * network request.
 */
package app.util2;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.le.ScanSettings;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.alipay.sdk.app.PayResultActivity;
import com.amap.location.support.bean.location.AmapLocation;
import com.loc.r0_2;
import com.luck.picture.lib.photoview.PhotoView;
import com.obdavio.qinghuan.SplashActivity;
import com.obdavio.qinghuan.settings.SocialPreferencesActivity;

import app.bits.UploadController;
import app.config.ToneTimer;
import app.feed.MultiComparator;
import app.location.NetLocationListener;
import app.location2.LocationGuarder;
import app.logging.EventTimer;
import app.ui.widget.StyledDialog;
import app.util3.EdgeToEdgeHelper;
import app.util3.ExceptionReporter;
import app.util3.StatCounter;

import ble.BleScanner;
import ble.CallSession;
import ble.ScanCallbackHolder;

import bus.StatusBus;

import cache.RecordBuffer;
import cache.SampleEntry;
import cache.ScanCallback;
import cache.TextRecord;

import config.ConfigCallback;

import configmodule.ConfigModule;

import core.ViewFinder;

import crypto.CryptoUtils;

import data.collect.CollectionController;

import device.DeviceInfo;

import duration.DurationFormat;

import estimator.EstimatorEntry;
import estimator.SampleEstimator;

import fence.FenceLoader;

import fling.FlingController;
import fling.ScrollerState;

import gallery.PreviewAdapter;

import gnss.SatelliteProvider;

import gnssdata.Satellite;

import gnssrecord.SatelliteRecord;

import gpsmodule.GpsModule;

import guard.GuardStatus;

import h0.v0_2;

import holder.OverlayHolder;
import holder.PhotoViewHolder;

import host.TrackerHost;

import http.HttpRequest;

import inout.AvatarPlaceholder;
import inout.BridgeDriver;
import inout.BridgeHolder;
import inout.H5PayBridge;
import inout.SensorBridge;
import inout.SensorCallbacks;
import inout.SensorListener;

import io.IoUtils;
import io.TextCodec;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import kotlin.text.StringsKt;

import locate.LocationState;
import locate.StateHolder;

import logrecords.LogRecord;
import logs.LogBuffer;

import media.MediaItem;

import model.ModelLoader;

import modelnet.ModelCallback;

import net.GzipPostRequest;

import org.json.JSONArray;
import org.json.JSONObject;

import parking.ParkingDetector;

import power.PowerMonitor;

import prefs.StringFormatter;

import preview.PreviewFragment;

import reading.ReadingCounter;

import remoteconfig.RemoteConfig;

import request.RequestContext;

import result.StatusInfo;

import z0.ShadowDrawables;

import sensormodule.SensorModule;

import state.ConfigState;
import state.GpsState;
import state.SensorState;
import state.SystemState;

import status.StatusController;

import storage.ListUtils;

import store.CallAdoptionRecord;

import sysmodule.SystemModule;

import tasks.QueuedTask;

import tracker.RealtimeTracker;

import widget.PopupListView;

import worker.WorkerHandler;

/**
 * Both fields are final, so posting the same instance again with postDelayed(this) or
 * postOnAnimation(this) repeats exactly the same job on the same target. A target whose class does
 * not match the type code fails with a ClassCastException when run() executes.
 */
public final class TaskRunner implements Runnable {
    /**
     * Selects the branch in run(): codes 0 to 28 each have a case, and every other value falls
     * through to the default branch.
     */
    public final int type;
    /**
     * No branch checks this for null before casting and using it, so each type code needs a
     * non-null target of the class its branch casts to.
     */
    public final Object target;

    public TaskRunner(Object target, int type) {
        this.type = type;
        this.target = target;
    }

    /**
     * Type 21: puts a new ScanCallback (variant 1) bound to the holder in place of whatever
     * callback the holder had before.
     */
    private final void initListener() {
        ScanCallbackHolder scanCallbackHolder = (ScanCallbackHolder) this.target;
        scanCallbackHolder.callback = new ScanCallback(scanCallbackHolder, 1);
    }

    /**
     * Type 18: stops the driver currently in the singleton holder, builds a new driver from the
     * remote "inout" settings, stores it in the holder and starts it with the target callback.
     * Stopping first means the old and the new driver never run side by side.
     */
    private final void initConfig() {
        BridgeHolder bridgeHolder;
        BridgeDriver bridgeDriver;
        BridgeHolder instance = BridgeHolder.getInstance();
        ConfigCallback configCallback = (ConfigCallback) this.target;
        BridgeDriver previous = (BridgeDriver) instance.bridge;
        if (previous != null) {
            previous.stop();
        }
        // If the whole "inout" section is absent, the empty default object makes every opt call
        // below return its own default: iod false, interval 2000 ms, rgm false, filter_ins true
        // and an empty scene name.
        JSONObject object = RemoteConfig.instance.getObject("inout", new JSONObject());
        boolean iodEnabled = object.optBoolean("iod", false);
        int interval = object.optInt("interval", 2000);
        boolean gmEnabled = object.optBoolean("rgm", false);
        boolean filterInside = object.optBoolean("filter_ins", true);
        String sceneName = object.optString("osd_scene", "");
        // The iod flag picks the implementation. When it is false a SensorBridge is built with its
        // own listeners and callbacks; when it is true an H5PayBridge is built. Both get the same
        // interval, gm, filter and scene settings.
        if (!iodEnabled) {
            BridgeDriver sensorDriver = new SensorBridge();
            SensorBridge sensorBridge = (SensorBridge) sensorDriver;
            sensorBridge.bindingA = false;
            sensorBridge.bindingB = false;
            sensorBridge.bindingC = false;
            sensorBridge.bindingD = false;
            // Both last-status fields start at -1, and all four binding flags start false, before
            // the listeners are attached.
            sensorBridge.lastStatusA = -1;
            sensorBridge.lastStatusB = -1;
            sensorBridge.netListener = new NetLocationListener(sensorBridge);
            sensorBridge.sensorListener = new SensorListener(sensorBridge);
            sensorBridge.callbacks = new SensorCallbacks(sensorBridge);
            sensorBridge.intervalMs = interval;
            sensorBridge.gmEnabled = gmEnabled;
            sensorBridge.filterInside = filterInside;
            sensorBridge.sceneName = sceneName;
            bridgeDriver = sensorDriver;
            bridgeHolder = instance;
        } else {
            bridgeHolder = instance;
            H5PayBridge h5PayBridge = new H5PayBridge();
            h5PayBridge.lastState = -1;
            h5PayBridge.gpsActive = -1;
            h5PayBridge.placeholder = new AvatarPlaceholder();
            h5PayBridge.intervalMs = interval;
            h5PayBridge.gmEnabled = gmEnabled;
            h5PayBridge.filterInside = filterInside;
            h5PayBridge.sceneName = sceneName;
            bridgeDriver = h5PayBridge;
        }
        // The holder points at the new driver before start() is called on it, so anything that
        // reads holder.bridge during or after start sees the running instance.
        bridgeHolder.bridge = bridgeDriver;
        ((BridgeDriver) bridgeHolder.bridge).start(configCallback);
    }

    /**
     * Type 20: a watchdog that re-checks every 10 s while the scanner's scanning flag is set. Any
     * exception is swallowed. If it is thrown before the postDelayed call, the loop does not
     * reschedule.
     */
    private final void restartScan() {
        try {
            if (((BleScanner) this.target).scanning) {
                long now = System.currentTimeMillis();
                BleScanner bleScanner = (BleScanner) this.target;
                // The restart is skipped when the last restart was 5000 ms ago or less. For
                // example, with lastRestart 3 s ago nothing is restarted, but the 10 s recheck is
                // still posted below.
                if (now - bleScanner.lastRestart > 5000) {
                    CallSession callSession = bleScanner.session;
                    // The restart needs an adapter, a ready session and BLE support. The new scan
                    // uses no filters and scan mode 2, which is
                    // ScanSettings.SCAN_MODE_LOW_LATENCY.
                    if (callSession.adapter != null && callSession.isReady() && CallSession.isBleSupported()) {
                        CallSession activeSession = ((BleScanner) this.target).session;
                        activeSession.adapter.stopScan(activeSession.callback);
                        ((BleScanner) this.target).session.adapter.startScan(null, new ScanSettings.Builder().setScanMode(2).build(), ((BleScanner) this.target).session.callback);
                    }
                }
                // The runner reposts itself rather than a stored task. The loop ends when scanning
                // is false at run time or when the handler is null.
                Handler handler = ((BleScanner) this.target).handler;
                if (handler != null) {
                    handler.postDelayed(this, 10000L);
                }
            }
        } catch (Exception unused) {
        }
    }

    /**
     * Type 23: releases the monitor's resources through the static helper, then marks it inactive.
     */
    private final void stop() {
        PowerMonitor powerMonitor = (PowerMonitor) this.target;
        PowerMonitor.release(powerMonitor);
        powerMonitor.active = false;
    }

    /**
     * Type 28: fades the animated value to zero. In state 1 the running animation is cancelled
     * first; state 2 fades directly; any other state leaves the animator alone. The animator must
     * already hold Float values, because the current value is read back as a Float.
     */
    private final void fadeOut() {
        ShadowDrawables shadowDrawables = (ShadowDrawables) this.target;
        ValueAnimator valueAnimator = shadowDrawables.animator;
        int i = shadowDrawables.state;
        if (i == 1) {
            valueAnimator.cancel();
        } else if (i != 2) {
            return;
        }
        shadowDrawables.state = 3;
        // Starting from the current animated value avoids a jump. For example, an animation
        // cancelled at 0.6 animates from 0.6 to 0 over 500 ms, and state 3 records that the fade
        // is under way.
        valueAnimator.setFloatValues(((Float) valueAnimator.getAnimatedValue()).floatValue(), 0.0f);
        valueAnimator.setDuration(500L);
        valueAnimator.start();
    }

    /**
     * Type 14: prunes the estimator's map, then rewrites its file. It first drops entries older
     * than maxAge, then trims the map to maxCount using the comparator's variant 7 ordering. While
     * the estimator is enabled it reschedules every 60 s even when nothing was dirty; disabling it
     * ends the loop.
     */
    private final void persistCache() {
        SampleEstimator sampleEstimator = (SampleEstimator) this.target;
        if (sampleEstimator.enabled) {
            if (sampleEstimator.dirty) {
                long maxCount = sampleEstimator.maxCount();
                ConcurrentHashMap concurrentHashMap = sampleEstimator.entries;
                // A maxCount of zero or less turns off both age pruning and the size cap, so every
                // entry is written.
                if (maxCount > 0 && concurrentHashMap.size() > 0) {
                    if (sampleEstimator.maxAge() > 0) {
                        long now = SystemClock.elapsedRealtime();
                        Iterator it = concurrentHashMap.entrySet().iterator();
                        while (it.hasNext()) {
                            // Ages are measured against SystemClock.elapsedRealtime(), so this
                            // comparison only holds for entry timestamps taken from the same
                            // since-boot clock. Removing through the iterator is allowed while
                            // iterating a ConcurrentHashMap.
                            if (now - ((SampleEntry) concurrentHashMap.get(((Map.Entry) it.next()).getKey())).timestamp > sampleEstimator.maxAge()) {
                                it.remove();
                            }
                        }
                    }
                    // The keys are sorted and every key from position maxCount onward is removed.
                    // For example, with maxCount 100 and 130 entries left after age pruning,
                    // indices 100 to 129 go and 100 entries remain.
                    if (concurrentHashMap.size() > sampleEstimator.maxCount()) {
                        ArrayList arrayList = new ArrayList(((AbstractMap) concurrentHashMap).keySet());
                        Collections.sort(arrayList, new MultiComparator(sampleEstimator, 7));
                        for (int index = (int) sampleEstimator.maxCount(); index < arrayList.size(); index++) {
                            concurrentHashMap.remove(arrayList.get(index));
                        }
                    }
                }
                StringBuilder sb = new StringBuilder();
                for (Map.Entry entry : (Set<Map.Entry>) concurrentHashMap.entrySet()) {
                    // Each entry becomes one line of key, valueA, valueB and timestamp, separated
                    // by commas. The line is encrypted with the estimator's tag, passed through
                    // r0_2.c and ended with a newline.
                    String str = ((String) entry.getKey()) + "," + ((SampleEntry) entry.getValue()).valueA + "," + ((SampleEntry) entry.getValue()).valueB + "," + ((SampleEntry) entry.getValue()).timestamp;
                    try {
                        String encoded = r0_2.c(CryptoUtils.encrypt(sampleEstimator.tag, str.getBytes("UTF-8")));
                        sb.append(encoded + "\n");
                    } catch (UnsupportedEncodingException unused) {
                    }
                }
                String string = sb.toString();
                // When every entry has been pruned the text is empty and no write happens, so the
                // file keeps its previous content.
                if (!TextUtils.isEmpty(string)) {
                    ListUtils.save(sampleEstimator.filePath, string);
                }
                // The dirty flag is cleared whether or not anything was written.
                sampleEstimator.dirty = false;
            }
            Handler handler = (Handler) sampleEstimator.handler;
            if (handler != null) {
                handler.postDelayed((TaskRunner) sampleEstimator.flushTask, 60000L);
            }
        }
    }

    /**
     * Type 15: the same flush loop for a RecordBuffer, with no pruning. The stopped flag ends the
     * loop before any work is done, and each record is written through its own toText() form using
     * the buffer's key.
     */
    private final void flushQueue() {
        RecordBuffer recordBuffer = (RecordBuffer) this.target;
        if (recordBuffer.stopped) {
            return;
        }
        if (recordBuffer.dirty) {
            StringBuilder sb = new StringBuilder();
            for (TextRecord textRecord : (LinkedList<TextRecord>) recordBuffer.records) {
                try {
                    String encoded = r0_2.c(CryptoUtils.encrypt(recordBuffer.key, textRecord.toText().getBytes("UTF-8")));
                    sb.append(encoded + "\n");
                } catch (UnsupportedEncodingException unused) {
                }
            }
            String string = sb.toString();
            if (!TextUtils.isEmpty(string)) {
                ListUtils.save(recordBuffer.filePath, string);
            }
            recordBuffer.dirty = false;
        }
        Handler handler = recordBuffer.handler;
        if (handler != null) {
            // This reposts the buffer's stored flushTask, not this instance, so the next round
            // runs whatever runner the buffer holds.
            handler.postDelayed(recordBuffer.flushTask, 60000L);
        }
    }

    /**
     * Type 24: refresh() runs on every call, even the one that finds running false. After it, the
     * runner reposts itself every 2 s while running. This branch reads the signal field as a
     * Handler.
     */
    private final void tick() {
        ToneTimer toneTimer = (ToneTimer) this.target;
        toneTimer.refresh();
        if (toneTimer.running) {
            ((Handler) toneTimer.signal).postDelayed(this, 2000L);
        }
    }

    /**
     * Type 25: while running, starts tone 23 for 850 ms and posts itself again after 1650 ms,
     * which leaves about 800 ms of silence between tones. Here the signal field is read as a
     * ToneGenerator, so this code needs a target whose signal holds one, unlike type 24.
     */
    private final void playTone() {
        ToneTimer toneTimer = (ToneTimer) this.target;
        if (toneTimer.running) {
            ToneGenerator toneGenerator = (ToneGenerator) toneTimer.signal;
            if (toneGenerator != null) {
                toneGenerator.startTone(23, 850);
            }
            ((Handler) toneTimer.handler).postDelayed(this, 1650L);
        }
    }

    /**
     * Type 26: builds a JSON request for the "gnss_cn0_model" model data and posts it, with a
     * ModelCallback wrapping this runner to handle the reply. Any throwable while building or
     * posting marks the loader not ready and is logged instead of propagating.
     */
    private final void uploadModelData() {
        try {
            HttpRequest httpRequest = new HttpRequest();
            httpRequest.addHeader("Content-Type", "application/octet-stream");
            httpRequest.build();
            httpRequest.url = "https://aloc-modeldata.amap.com/model/get";
            JSONObject common = new JSONObject();
            common.put("adiu", DeviceInfo.getAdiu());
            common.put("oaid", DeviceInfo.getOaid());
            common.put("diu", "");
            common.put("utdid", DeviceInfo.getUtdid());
            common.put("brand", DeviceInfo.getBrand());
            common.put("model", DeviceInfo.getModel());
            common.put("brand", DeviceInfo.getManufacturer());
            common.put("osVer", DeviceInfo.getOsVersion());
            common.put("productVer", DeviceInfo.getProductVersion());
            common.put("productName", DeviceInfo.getProductName());
            common.put("adcode", DeviceInfo.getAdcode());
            JSONObject algorithm = new JSONObject();
            algorithm.put("name", "gnss_cn0_model");
            algorithm.put("version", "1.0.00");
            JSONArray algorithms = new JSONArray();
            algorithms.put(algorithm);
            JSONObject modelVersion = new JSONObject();
            modelVersion.put("algName", "gnss_cn0_model");
            // This sends the eTag saved for the current model, or an empty string when none is
            // stored.
            modelVersion.put("version", CallAdoptionRecord.getString("model_eTag_gnss_cn0_model", ""));
            JSONArray modelVersions = new JSONArray();
            modelVersions.put(modelVersion);
            // The request carries a single area with id 0 and a single algorithm entry at area
            // level 3.
            JSONObject area = new JSONObject();
            area.put("id", 0);
            area.put("modelVersionList", modelVersions);
            JSONArray areas = new JSONArray();
            areas.put(area);
            JSONObject body = new JSONObject();
            body.put("license", "YOUR_LICENSE_KEY");
            body.put("common", common);
            body.put("algorithmList", algorithms);
            body.put("areaLevel", 3);
            body.put("areaList", areas);
            // getBytes() with no argument uses the platform default charset, which is UTF-8 on
            // Android.
            httpRequest.body = body.toString().getBytes();
            ViewFinder.http().post(httpRequest, new ModelCallback(this));
        } catch (Throwable th) {
            ((ModelLoader) this.target).ready = false;
            EdgeToEdgeHelper.logError("ModelLoader", th);
        }
    }

    /**
     * Type 27: asks the controller's reporter to flush. Any throwable is logged so it does not
     * propagate out of run().
     */
    private final void flushUpload() {
        try {
            ((ExceptionReporter) ((UploadController) this.target).reporter).flush();
        } catch (Throwable th) {
            EdgeToEdgeHelper.logError("UploadManager", th);
        }
    }

    /**
     * Type 22: clears the count, the time and the pending flag, then publishes the zeroed state.
     */
    private final void reset() {
        ReadingCounter readingCounter = (ReadingCounter) this.target;
        readingCounter.count = 0;
        readingCounter.time = 0L;
        readingCounter.pending = false;
        readingCounter.publish();
    }

    @Override // java.lang.Runnable
    public final void run() {
        // These are declared before the switch for case 4 and case 12. A satelliteState of 5
        // survives only when case 12 finds a satellite used in a fix but none with constellation
        // 5.
        MediaItem media = null;
        int satelliteState = 5;
        switch (this.type) {
            case 0:
                ((Activity) this.target).finish();
                return;
            case 1: {
                // Type 1: while tracking is on, adds 1 or 5 to elapsedSteps on each tick, matching
                // the 1 s or 5 s repost delay below, so elapsedSteps roughly counts seconds. For
                // example, in slow mode after seven ticks elapsed is 35, giving 100790 + 4 =
                // 100794. In fast mode after three ticks elapsed is 3, giving 100782.
                RealtimeTracker tracker = (RealtimeTracker) this.target;
                if (tracker.tracking) {
                    boolean fastMode = tracker.fastMode;
                    int step = fastMode ? 1 : 5;
                    int elapsed = tracker.elapsedSteps + step;
                    tracker.elapsedSteps = elapsed;
                    int statCode;
                    if (fastMode) {
                        statCode = 100780;
                    } else {
                        statCode = 100790;
                    }
                    // The last digit of the stat code buckets the elapsed time
                    if (elapsed < 2) {
                        statCode++;
                    } else if (elapsed < 5) {
                        statCode += 2;
                    } else if (elapsed < 30) {
                        statCode += 3;
                    } else if (elapsed < 60) {
                        statCode += 4;
                    } else {
                        statCode += 5;
                    }
                    StatCounter.increment(statCode);
                    // The loop continues through the tracker's own tickTask rather than this
                    // instance.
                    WorkerHandler worker = tracker.worker;
                    if (worker != null) {
                        worker.postDelayed(tracker.tickTask, tracker.fastMode ? 1000L : 5000L);
                    }
                }
                return;
            }
            case 2: {
                // Type 2: an auto-scroll loop that runs once per animation frame. It stops when a
                // requested stop's ramp-down has passed or when the list can no longer scroll;
                // otherwise it scrolls by a delta and posts itself for the next frame.
                FlingController controller = (FlingController) this.target;
                PopupListView targetView = controller.target;
                ScrollerState scroller = controller.scroller;
                if (controller.animating) {
                    // A pending reset restarts the timing. A stopTime of -1 means no stop is
                    // requested, and stopValue 0.5 is stored on the scroller.
                    if (controller.needsReset) {
                        controller.needsReset = false;
                        long startTime = scroller.startTime = AnimationUtils.currentAnimationTimeMillis();
                        scroller.stopTime = -1L;
                        scroller.lastTime = startTime;
                        scroller.stopValue = 0.5F;
                    }
                    if (scroller.stopTime > 0L && AnimationUtils.currentAnimationTimeMillis() > scroller.stopTime + scroller.rampDownDuration || !controller.canScroll()) {
                        controller.animating = false;
                    } else {
                        // A single synthetic MotionEvent with action 3, ACTION_CANCEL, makes the
                        // target view drop any touch gesture it is tracking before scrolling
                        // starts.
                        if (controller.needsCancel) {
                            controller.needsCancel = false;
                            long uptimeMillis;
                            MotionEvent event = MotionEvent.obtain(uptimeMillis = SystemClock.uptimeMillis(),
                                    uptimeMillis, 3, 0.0F, 0.0F, 0);
                            targetView.onTouchEvent(event);
                            event.recycle();
                        }
                        // A lastTime of 0 means the scroller timing was never started, so there is
                        // nothing to measure a delta from.
                        if (scroller.lastTime == 0L) {
                            throw new RuntimeException("Cannot compute scroll delta before calling start()");
                        }
                        long currentAnimationTimeMillis = AnimationUtils.currentAnimationTimeMillis();
                        float value = scroller.valueAt(currentAnimationTimeMillis);
                        long elapsed = currentAnimationTimeMillis - scroller.lastTime;
                        scroller.lastTime = currentAnimationTimeMillis;
                        // The factor 4v - 4v² equals 4v(1 - v), which is 0 at v = 0 and v = 1 and
                        // peaks at 1 when v = 0.5. For example, 16 ms at v = 0.5 with velocity 2
                        // gives 32 px, and at v = 0.25 it gives 24 px. The cast truncates toward
                        // zero.
                        int delta = (int) (elapsed * (value * 4.0F + -4.0F * value * value) * scroller.velocity);
                        controller.listView.scrollListBy(delta);
                        WeakHashMap animatorMap = v0_2.a;
                        // Reposting on the next animation frame keeps the loop going until
                        // animating is cleared.
                        targetView.postOnAnimation(this);
                    }
                }
                return;
            }
            case 3:
                // Type 3: does nothing useful until a first location exists. It then loads the
                // local fence file when one exists and a digest is stored for its name, which is
                // prefixed with the adcode when city files are used. After that it may queue a
                // download.
                EdgeToEdgeHelper.logDebug("FenceLoader", "run task" + ((FenceLoader) this.target).taskName);
                try {
                    if (((FenceLoader) this.target).firstLocation == null) {
                        EdgeToEdgeHelper.logWarn("FenceLoader", "no first loc");
                    } else {
                        FenceLoader loader = (FenceLoader) this.target;
                        boolean noDigest = IoUtils.isEmpty(loader.storedDigest(loader.useCityFiles() ? DeviceInfo.getAdcode().concat("fence.blds") : "fence.blds"));
                        File fenceFile = loader.fenceFile;
                        if (fenceFile != null && fenceFile.exists() && !noDigest) {
                            FenceLoader current = (FenceLoader) this.target;
                            current.loadFence(current.fenceFile);
                        }
                        FenceLoader fenceLoader = (FenceLoader) this.target;
                        // A download is queued only when none is in progress and, in city-file
                        // mode, the adcode is non-empty and not "0". The downloading flag is set
                        // before queueing, so an overlapping run does not queue a second download.
                        if ((!fenceLoader.useCityFiles() || !IoUtils.isEmpty(DeviceInfo.getAdcode()) && !"0".equals(DeviceInfo.getAdcode())) && !fenceLoader.downloading) {
                            fenceLoader.downloading = true;
                            // Outside city-file mode an empty adcode is passed to the queued task.
                            // The worker is read while holding the loader's monitor.
                            String adcode = fenceLoader.useCityFiles() ? DeviceInfo.getAdcode() : "";
                            synchronized (fenceLoader) {
                                WorkerHandler worker = fenceLoader.worker;
                                if (worker != null) {
                                    worker.post(new QueuedTask(fenceLoader, adcode, "fence.blds", 5));
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    EdgeToEdgeHelper.logError("FenceLoader", e);
                }
                return;
            case 4: {
                // Type 4: adjusts the scale of the photo at the current position. Nothing changes
                // when there is no holder for that position or when the position is past the end
                // of the item list.
                PreviewFragment fragment = (PreviewFragment) this.target;
                PreviewAdapter adapter = fragment.adapter;
                int position = fragment.currentPosition;
                PhotoViewHolder holder = adapter.getHolder(position);
                if (holder != null) {
                    PhotoView photoView = holder.photoView;
                    if (position < ((List) adapter.items).size()) {
                        media = (MediaItem) ((List) adapter.items).get(position);
                    }
                    if (media == null) {
                        return;
                    }
                    // A width and height of 0 means the size is unknown, so the whole image is
                    // fitted; any known size is shown cropped to fill.
                    if (media.width == 0 && media.height == 0) {
                        photoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    } else {
                        photoView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    }
                }
                return;
            }
            case 5: {
                // Type 5: while a recorder exists, refreshes the dialog text every 250 ms with the
                // elapsed time and a fixed notice. A message that is null or blank hides the view,
                // since 8 is View.GONE and 0 is View.VISIBLE.
                SocialPreferencesActivity activity = (SocialPreferencesActivity) this.target;
                if (activity.recorder != null) {
                    int seconds = activity.recordedSeconds();
                    StyledDialog dialog = activity.recordingDialog;
                    if (dialog != null) {
                        String text = StringFormatter.concat("\u6b63\u5728\u5f55\u97f3 ", DurationFormat.formatSeconds(seconds),
                                " / 01:00\n\u5f55\u5236\u8fc7\u7a0b\u4ec5\u4fdd\u5b58\u5728\u672c\u673a\uff1b\u4fdd\u5b58\u540e\u4f1a\u4e0a\u4f20\u661f\u6cb3\u5e73\u53f0\u5ba1\u6838\u3002");
                        TextView messageView = dialog.messageView;
                        if (messageView != null) {
                            messageView.setText(text == null ? "" : text);
                            messageView.setVisibility(text != null && !StringsKt.isBlank(text) ? 0 : 8);
                            StyledDialog.applyMessage(messageView, text);
                        }
                    }
                    // Recording is capped at one minute
                    if (seconds >= 60) {
                        activity.finishRecording(true);
                        Dialog shown = activity.recordingDialog;
                        if (shown != null) {
                            shown.dismiss();
                        }
                    } else {
                        activity.recordHandler.postDelayed(this, 250L);
                    }
                }
                return;
            }
            case 6:
                ((StatusController) this.target).setState(0);
                return;
            case 7: {
                // Type 7: the same prune-and-write loop as type 14, with these differences. It
                // holds the estimator's monitor, ages entries against wall-clock time, orders them
                // with comparator variant 5, encodes each line with TextCodec instead of
                // encrypting it and logs failures.
                SampleEstimator estimator = (SampleEstimator) this.target;
                if (estimator.enabled) {
                    if (estimator.dirty) {
                        synchronized (estimator) {
                            try {
                                if (estimator.entryLimit() > 0) {
                                    estimator.entries.size();
                                    // An expiry of zero or less skips age pruning, and an entry
                                    // limit of zero or less skips all pruning.
                                    if (estimator.expiryMillis() > 0L) {
                                        ViewFinder.timeSource.getClass();
                                        long now = System.currentTimeMillis();
                                        Iterator iterator = estimator.entries.entrySet().iterator();
                                        while (iterator.hasNext()) {
                                            Map.Entry entry = (Map.Entry) iterator.next();
                                            if (now - ((EstimatorEntry) estimator.entries.get(entry.getKey())).timestamp > estimator.expiryMillis()) {
                                                iterator.remove();
                                            }
                                        }
                                    }
                                    int sizeBefore = estimator.entries.size();
                                    if (sizeBefore > estimator.entryLimit()) {
                                        try {
                                            ArrayList list = new ArrayList<>(((AbstractMap) estimator.entries).keySet());
                                            Collections.sort(list, new MultiComparator(estimator, 5));
                                            for (int index = estimator.entryLimit(); index < list.size(); index++) {
                                                estimator.entries.remove(list.get(index));
                                            }
                                            // The logged number is how many entries the cap
                                            // removed. For example, 130 entries before and a limit
                                            // of 100 logs 30.
                                            EdgeToEdgeHelper.logDebug(estimator.tag, "del estimator surpass num:" + (sizeBefore - estimator.entries.size()));
                                        } catch (Exception e) {
                                            EdgeToEdgeHelper.logError(estimator.tag, e);
                                        }
                                    }
                                }
                                StringBuilder builder = new StringBuilder();
                                for (Map.Entry entry : (Set<Map.Entry>) estimator.entries.entrySet()) {
                                    builder.append(TextCodec.encode((String) entry.getKey() + ","
                                            + ((EstimatorEntry) entry.getValue()).valueA + "," + ((EstimatorEntry) entry.getValue()).valueB
                                            + "," + ((EstimatorEntry) entry.getValue()).timestamp) + "\n");
                                }
                                String s = builder.toString();
                                if (!IoUtils.isEmpty(s)) {
                                    IoUtils.writeFile(estimator.filePath, s);
                                }
                            } catch (Exception e) {
                                EdgeToEdgeHelper.logError(estimator.tag, e);
                            }
                        }
                        ((SampleEstimator) this.target).dirty = false;
                    }
                    SampleEstimator current = (SampleEstimator) this.target;
                    WorkerHandler worker = (WorkerHandler) current.handler;
                    if (worker != null) {
                        worker.postDelayed((TaskRunner) current.flushTask, 60000L);
                    }
                }
                return;
            }
            case 8:
                try {
                    ((CollectionController) this.target).collector.workerThread.quit();
                } catch (Throwable e) {
                    EdgeToEdgeHelper.logError("CollectionManager", e);
                }
                return;
            case 9: {
                OverlayHolder holder = (OverlayHolder) this.target;
                // Type 9: any other queued run of this same runner is removed first, so the
                // overlay fades only once. The overlay's alpha then goes to 0 over 220 ms.
                holder.handler.removeCallbacks(this);
                holder.overlayView.animate().alpha(0.0F).setDuration(220L).start();
                return;
            }
            case 10: {
                // Type 10: handles a location request timeout. It marks the "nllt" event, counts
                // stat 100098 and, when the request has a context, sets status code 6 with the
                // request sequence number as detail.
                EventTimer.instance.mark("nllt");
                ((LocationState) this.target).recordStat(100098);
                LocationState state = (LocationState) this.target;
                GzipPostRequest request = state.request;
                if (request != null) {
                    RequestContext context = request.context;
                    if (context != null) {
                        StatusInfo status = context.status;
                        String seq = String.valueOf(state.requestSeq);
                        status.code = 6;
                        status.detail = seq;
                    }
                }
                ((LocationState) this.target).lock.readLock().lock();
                try {
                    if (((LocationState) this.target).callback != null) {
                        ((LocationState) this.target).callback.onTimeout(2);
                    }
                } finally {
                    ((LocationState) this.target).lock.readLock().unlock();
                }
                return;
            }
            case 11:
                ((StateHolder) this.target).lock.readLock().lock();
                try {
                    if (((StateHolder) this.target).callback != null) {
                        ((StateHolder) this.target).callback.onTimeout(3);
                    }
                } finally {
                    ((StateHolder) this.target).lock.readLock().unlock();
                }
                return;
            case 12:
                // Type 12: while the guarder is running, builds a status snapshot every 5 s
                // through the guarder's checkTask. The snapshot holds fix type, GNSS error,
                // satellite state, an authorization bit sum and a device bit sum.
                if (((LocationGuarder) this.target).running) {
                    ViewFinder.timeSource.getClass();
                    long currentTimeMillis = System.currentTimeMillis();
                    List satellites = ((SatelliteProvider) ViewFinder.modules.gnss()).satellites();
                    // Satellite state: 0 none reported, 1-4 signal levels without a fix, 5 in fix, 6 a type 5 satellite in fix
                    if (satellites != null && satellites.size() > 0) {
                        Iterator iterator = satellites.iterator();
                        int withSignal = 0;
                        int strongSignal = 0;
                        int usedInFix = 0;
                        int typeFiveUsed;
                        // Counts satellites whose SNR is above 0 and those above 20. The loop
                        // stops at the first satellite in the fix with constellation 5. For
                        // example, six satellites with signal, three of them above 20, and none in
                        // the fix give withSignal 6, strongSignal 3 and state 3.
                        while (true) {
                            if (!iterator.hasNext()) {
                                typeFiveUsed = 0;
                                break;
                            }
                            Satellite satellite = (SatelliteRecord) iterator.next();
                            if (satellite == null) {
                                continue;
                            }
                            float snr = satellite.snr;
                            if (snr > 0.0F) {
                                withSignal++;
                                if (snr > 20.0F) {
                                    strongSignal++;
                                }
                            }
                            if (!satellite.usedInFix) {
                                continue;
                            }
                            if (satellite.constellation == 5) {
                                typeFiveUsed = 1;
                                usedInFix = 1;
                                break;
                            }
                            usedInFix = 1;
                        }
                        if (typeFiveUsed != 0) {
                            satelliteState = 6;
                        } else if (usedInFix == 0) {
                            if (withSignal == 0) {
                                satelliteState = 1;
                            } else if (withSignal < 4) {
                                satelliteState = 2;
                            } else if (strongSignal < 4) {
                                satelliteState = 3;
                            } else {
                                satelliteState = 4;
                            }
                        }
                    } else {
                        satelliteState = 0;
                    }
                    LocationGuarder guarder = (LocationGuarder) this.target;
                    int fixType;
                    int gnssError;
                    // A fix is used only if it is less than 5000 ms old. Types 101 and 201 become
                    // 100 and 200 when state is 6, and any type from 100 up to 399 sets gnssError
                    // to 1. For example, type 150 gives 1.
                    if (currentTimeMillis - guarder.lastFixTime < 5000L) {
                        fixType = guarder.fixType;
                        if (fixType == 101 && satelliteState == 6) {
                            fixType = 100;
                        }
                        if (fixType == 201 && satelliteState == 6) {
                            fixType = 200;
                        }
                        if (fixType >= 100 && fixType < 400) {
                            gnssError = 1;
                        } else {
                            gnssError = 0;
                        }
                    } else {
                        fixType = -1;
                        gnssError = 0;
                    }
                    ((SystemModule) ViewFinder.modules.system()).getClass();
                    SystemState systemState = SystemState.instance;
                    int permission = systemState.isPermissionGranted() ? 1 : 0;
                    ((SystemModule) ViewFinder.modules.system()).getClass();
                    int locationFlag;
                    if (systemState.isLocationDim()) {
                        locationFlag = 0;
                    } else {
                        locationFlag = 2;
                    }
                    ((GpsModule) ViewFinder.modules.gps()).getClass();
                    GpsState gpsState = GpsState.instance;
                    int providerFlag = gpsState.isProviderOn() ? 8 : 0;
                    ((SystemModule) ViewFinder.modules.system()).getClass();
                    boolean backgroundAllowed = systemState.isBackgroundAllowed();
                    int backgroundFlag = backgroundAllowed ? 16 : 0;
                    ((SystemModule) ViewFinder.modules.system()).getClass();
                    boolean preciseAllowed = systemState.isPreciseAllowed();
                    // Authorization sum: permission adds 1, a location setting that is not dim
                    // adds 2, then 1 is subtracted, the provider adds 8, background adds 16 and
                    // precise adds 32. With everything granted this is 1 + 2 - 1 + 8 + 16 + 32 =
                    // 58.
                    int auth = permission + locationFlag - 1 + providerFlag + backgroundFlag + (preciseAllowed ? 32 : 0);
                    ((SystemModule) ViewFinder.modules.system()).getClass();
                    int gpsOn = systemState.isGpsEnabled() ? 1 : 0;
                    ((SensorModule) ViewFinder.modules.sensor()).getClass();
                    int sensorFlag = SensorState.instance.isActive() ? 2 : 0;
                    ((GpsModule) ViewFinder.modules.gps()).getClass();
                    int networkFlag = gpsState.isNetworkOn() ? 4 : 0;
                    ((SystemModule) ViewFinder.modules.system()).getClass();
                    int wifiFlag = systemState.isWifiScanEnabled() ? 8 : 0;
                    ((ConfigModule) ViewFinder.modules.config()).getClass();
                    int mode = ConfigState.instance.mode();
                    int modeTwoFlag = mode != 2 ? 0 : 16;
                    int modeOneFlag = mode != 1 ? 0 : 32;
                    ((SystemModule) ViewFinder.modules.system()).getClass();
                    // Device sum: GPS 1, sensor 2, network 4, Wi-Fi scan 8, mode 2 adds 16, mode 1
                    // adds 32, power save 128, parking detector active 256. For example, GPS,
                    // network and Wi-Fi scan in mode 1 give 1 + 4 + 8 + 32 = 45.
                    int dev = gpsOn + sensorFlag + networkFlag + wifiFlag + modeTwoFlag + modeOneFlag + (systemState.isPowerSaveMode() ? 128 : 0) + (ParkingDetector.active ? 256 : 0);
                    // When no GNSS fix applies, the first matching cause wins, in this order: -100
                    // no permission, -101 location setting dim, -200 GPS off, -400 location mode 2
                    // or 3. After those come the parking checks for -303 and -304, then -500 when
                    // the limiter is limited; otherwise the error stays 0.
                    if (gnssError != 1) {
                        if (permission == 0) {
                            gnssError = -100;
                        } else if (locationFlag == 0) {
                            gnssError = -101;
                        } else if (gpsOn == 0) {
                            gnssError = -200;
                        } else if (LocationMode.current() != 2 && LocationMode.current() != 3) {
                            if (ParkingDetector.state == 0 || ParkingDetector.state == 1 && ParkingDetector.confidence > 50) {
                                CopyOnWriteArraySet listeners = ParkingDetector.listeners;
                            }
                            AmapLocation lastLocation;
                            // -303 needs parking state 0, or state 1 with confidence above 50,
                            // plus a last parking location that passes the "parkInfo" check and
                            // the 3000 ms window.
                            if ((ParkingDetector.state == 0 || ParkingDetector.state == 1 && ParkingDetector.confidence > 50) && (lastLocation = ParkingDetector.lastLocation) != null
                                    && lastLocation.g("parkInfo") && currentTimeMillis - ParkingDetector.lastLocation.d <= 3000L) {
                                gnssError = -303;
                            } else {
                                CopyOnWriteArraySet listeners = ParkingDetector.listeners;
                                if (ParkingDetector.state == 1 && ParkingDetector.confidence > 50) {
                                    gnssError = -304;
                                } else if (((LocationGuarder) this.target).limiter.isLimited()) {
                                    gnssError = -500;
                                }
                            }
                        } else {
                            gnssError = -400;
                        }
                    }
                    LocationGuarder current = (LocationGuarder) this.target;
                    GuardStatus status = new GuardStatus();
                    status.type = fixType;
                    status.gnssError = gnssError;
                    status.satellite = satelliteState;
                    status.auth = auth;
                    status.dev = dev;
                    // The snapshot is stored on the guarder on every cycle. It is published only
                    // when both the guarder listener and the bus listener are set. If a JSON put
                    // fails, the object is still sent with whatever fields were added.
                    current.status = status;
                    if (current.listener != null && StatusBus.listener != null) {
                        JSONObject object = new JSONObject();
                        try {
                            object.put("time", currentTimeMillis);
                            object.put("type", fixType);
                            object.put("gnssError", gnssError);
                            object.put("satellite", satelliteState);
                            object.put("auth", auth);
                            object.put("dev", dev);
                        } catch (Exception e) {}
                        StatusBus.listener.onStatusChanged("location_guarder", status.type, status.gnssError, object);
                    }
                    StatCounter.increment(102408);
                    LocationGuarder next = (LocationGuarder) this.target;
                    // Counts stat 102408 and schedules the guarder's own checkTask, not this
                    // instance, after 5000 ms.
                    next.worker.postDelayed(next.checkTask, 5000L);
                }
                return;
            case 13: {
                // Type 13: flushes the log buffer the same way, encoding each record's toString()
                // with TextCodec. The stopped flag ends the loop, and the buffer's flushTask is
                // reposted every 60 s.
                LogBuffer logBuffer = (LogBuffer) this.target;
                if (!logBuffer.stopped) {
                    if (logBuffer.dirty) {
                        StringBuilder builder = new StringBuilder();
                        Iterator iterator = ((LinkedList) logBuffer.records).iterator();
                        while (iterator.hasNext()) {
                            builder.append(TextCodec.encode(((LogRecord) iterator.next()).toString()) + "\n");
                        }
                        String s = builder.toString();
                        if (!IoUtils.isEmpty(s)) {
                            IoUtils.writeFile((File) logBuffer.file, s);
                        }
                        logBuffer.dirty = false;
                    }
                    WorkerHandler worker = (WorkerHandler) logBuffer.worker;
                    if (worker != null) {
                        worker.postDelayed((TaskRunner) logBuffer.flushTask, 60000L);
                    }
                }
                return;
            }
            case 14:
                persistCache();
                return;
            case 15:
                flushQueue();
                return;
            case 16: {
                // Type 16: the flag is set before maybeEnterMain(), so that check already sees the
                // minimum splash delay as passed. The timeout is cancelled because the delay has
                // now elapsed.
                SplashActivity splashActivity = (SplashActivity) this.target;
                splashActivity.minDelayPassed = true;
                splashActivity.cancelTimeout();
                splashActivity.maybeEnterMain();
                return;
            }
            case 17:
                ((PayResultActivity) this.target).finish();
                return;
            case 18:
                initConfig();
                return;
            case 19: {
                // Type 19: sends dispatch(3, 2, null) only to a started tracker. The pending flag
                // is cleared on every path, even when there is no tracker.
                TrackerHost host = (TrackerHost) this.target;
                RealtimeTracker tracker = host.tracker;
                if (tracker != null && tracker.started) {
                    tracker.dispatch(3, 2, null);
                }
                host.pending = false;
                return;
            }
            case 20:
                restartScan();
                return;
            case 21:
                initListener();
                return;
            case 22:
                reset();
                return;
            case 23:
                stop();
                return;
            case 24:
                tick();
                return;
            case 25:
                playTone();
                return;
            case 26:
                uploadModelData();
                return;
            case 27:
                flushUpload();
                return;
            case 28:
                fadeOut();
                return;
            // Every type code outside 0 to 28 lands here, so such a runner's target must be a
            // StaggeredGridLayoutManager.
            default:
                ((StaggeredGridLayoutManager) this.target).D0();
                return;
        }
    }
}
