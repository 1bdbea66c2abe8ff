/*
 * Keeps a single lazily created guard that, between start and stop, schedules a timeout task and
 * listens for scan events. start records the DeviceIdProvider, sets a config value, posts
 * timeoutTask on the scheduler after 3000 ms, sets the dispatcher's mode and adds scanListener to
 * ScanRegistry.listeners. stop removes the listener and cancels the timeout. Both methods are
 * synchronized and checked against started, so a repeated start or stop does nothing until the
 * opposite call.
 */
package app.location2;

import app.tasks.WorkDispatcher;

import app.util2.TaskRunner;

import app.util3.EdgeToEdgeHelper;

import device.id.DeviceIdProvider;

import guard.GuardTask;

import handler.ViewFinder;

import listener.ScanGuard;

import monitor.ScanRegistry;

import settings.ConfigStore;

import store.AnalyticsStore;

public final class LocationGuarder {
    public long lastCheckTime;
    public int state = -1;
    public DeviceIdProvider listener;
    public GuardTask guardTask;
    public volatile boolean started;
    public final TaskRunner timeoutTask = new TaskRunner(this, 12);
    public final ScanGuard scanListener = new ScanGuard(this, 1);
    public final AnalyticsStore scheduler;
    public final WorkDispatcher callbackHelper;
    public static volatile LocationGuarder instance;
    public static final Object lock = new Object();


    public LocationGuarder() {
        AnalyticsStore scheduler = ViewFinder.factory.create(ViewFinder.defaultConfig, null);

        this.scheduler = scheduler;
        this.callbackHelper = new WorkDispatcher();
        EdgeToEdgeHelper.debug("LocationGuarder", "con");
    }

    public static LocationGuarder getInstance() {
        // This is double-checked locking. Because instance is volatile, a thread that skips the
        // lock still sees a fully built object, and the inner check stops two threads from both
        // constructing one.
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new LocationGuarder();
                }
            }
        }
        return instance;
    }

    public final synchronized void start(DeviceIdProvider listener) {
        if (!started) {
            started = true;
            this.listener = listener;
            ConfigStore.instance.update(20, "weak_linkscore");
            // Clearing any pending copy before posting keeps at most one timeout queued on the
            // scheduler.
            scheduler.removeCallbacks(timeoutTask);
            scheduler.postDelayed(timeoutTask, 3000);
            callbackHelper.setUseMode(ScanRegistry.defaultMode);
            ScanRegistry.listeners.add(scanListener);
            EdgeToEdgeHelper.info("LocationGuarder", "start");
        }
    }

    public final synchronized void stop() {
        if (started) {
            started = false;
            // Detaching the listener and cancelling the timeout means no scan event or timeout
            // reaches this guard after stop.
            ScanRegistry.listeners.remove(scanListener);
            scheduler.removeCallbacks(timeoutTask);
            EdgeToEdgeHelper.info("LocationGuarder", "stop");
        }
    }
}
