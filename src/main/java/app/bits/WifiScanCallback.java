/*
 * Delivers a Wi-Fi scan list to one of two owners, chosen by kind at construction. Kind 0 treats
 * target as a WifiScanner. On an updated scan it replaces that scanner's results and lastScanTime
 * under scanLock. Then, while the scanner is enabled, it reschedules handler message 2 after
 * intervalMs. Any other kind treats target as a ResultCallback. It stores the scan in wifiData, or
 * marks the data stale and throttles refresh requests when the list is empty. It then publishes
 * connected plus scanned networks and ends a pending scan wait.
 */
package app.bits;

import android.os.SystemClock;

import app.logging.EventTimer;
import app.util3.AppLog;
import app.util3.AppUtils;

import java.util.ArrayList;
import java.util.List;

import cache.QrEncodeState;
import messaging.AnalyticsStore;
import netloc.ResultCallback;
import tasks.PendingTask;
import utils.ListUtils;
import wifimodel.WifiScan;

public final class WifiScanCallback implements wifiapi.CacheEntry {
    /**
     * Selects the branch in onScanResult: 0 means target is a WifiScanner, and every other value
     * means a ResultCallback.
     */
    public final int kind;

    /**
     * Cast according to kind on every callback. In branch 0 a wrong type is caught and logged,
     * while the default branch throws ClassCastException.
     */
    public final Object target;

    public WifiScanCallback(final Object o, final int kind) {
        this.kind = kind;
        this.target = o;
    }

    @Override
    public final void onScanResult(final List<WifiScan> accs, final boolean updated) {
        switch (this.kind) {
            case 0: {
                try {
                    if (updated) {
                        // Holding scanLock keeps WifiScanner.snapshot() and register() from seeing
                        // the list while it is being replaced.
                        synchronized (((WifiScanner) this.target).scanLock) {
                            QrEncodeState.getInstance().updateWifiList(accs);
                            ((WifiScanner) this.target).lastScanTime = System.currentTimeMillis();
                            ((WifiScanner) this.target).results.clear();
                            ((WifiScanner) this.target).results.addAll(accs);
                            ListUtils.normalize(((WifiScanner) this.target).results);
                        }
                    }
                    // Runs whether or not the scan was updated, so each callback pushes the next
                    // message 2 back by a full intervalMs. removeMessages first leaves at most one
                    // pending.
                    if (((WifiScanner) this.target).enabled) {
                        ((WifiScanner) this.target).rwLock.readLock().lock();
                        try {
                            ((WifiScanner) this.target).scanner.removeMessages(2);
                            ((WifiScanner) this.target).scanner.sendEmptyMessageDelayed(2, ((WifiScanner) this.target).intervalMs);
                        } finally {
                            ((WifiScanner) this.target).rwLock.readLock().unlock();
                        }
                    }
                } catch (final Throwable obj) {
                    // Any failure is logged and the callback returns normally, so the Wi-Fi
                    // provider never sees the exception.
                    AppLog.error("WifiScanner", obj);
                }
                return;
            }
            default: {
                // An empty or null scan is only logged here; processing continues into the
                // stale-data branch below.
                if (accs == null || accs.size() == 0) {
                    AppLog.warn("nlcontext", "nl wifi scan size = 0");
                }
                final ResultCallback o = (ResultCallback) target;
                EventTimer.INSTANCE.mark("npuw");
                // elapsedRealtime is monotonic, so the refresh throttle below is unaffected by
                // wall-clock changes.
                o.lastScanElapsed = SystemClock.elapsedRealtime();
                boolean found;
                if (accs != null && accs.size() != 0) {
                    o.wifiData.scanList.clear();
                    o.wifiData.scanList.addAll(accs);
                    o.wifiData.timestamp = o.lastScanElapsed;
                    o.flags |= 0x4;
                    found = true;
                } else {
                    // A timestamp one hour before boot marks the data as stale. The list is
                    // replaced with a new one rather than cleared, so earlier holders of the old
                    // list keep its contents.
                    o.wifiData.timestamp = -3600000L;
                    o.wifiData.scanList = new ArrayList<>();
                    // Ask for a refresh at most once a minute while scans come back empty
                    if (o.lastScanElapsed - o.lastRefreshElapsed > 60000L) {
                        o.requestRefresh();
                        o.lastRefreshElapsed = o.lastScanElapsed;
                    }
                    found = false;
                }
                // The connected network goes first, then the scanned ones. It is not deduplicated
                // against scanList.
                final ArrayList<WifiScan> list = new ArrayList<WifiScan>();
                if (o.wifiData.connectedWifi != null) {
                    list.add(o.wifiData.connectedWifi);
                }
                list.addAll(o.wifiData.scanList);
                QrEncodeState.getInstance().updateWifiList(list);
                // Only while a scan wait is pending: cancels the timeout runnable so it cannot
                // also fire, then reports true to onScanFinished when the scan came back empty.
                if (o.waitingForScan) {
                    final PendingTask task = (PendingTask) o.scanTimeout.task;
                    ((AnalyticsStore) task.handler).removeCallbacks((Runnable) task.runnable);
                    o.waitingForScan = false;
                    o.onScanFinished(!found);
                }
                // Counted on every callback, while 100754 counts only callbacks flagged as
                // updated.
                AppUtils.reportCount(100753);
                if (updated) {
                    AppUtils.reportCount(100754);
                }
                return;
            }
        }
    }
}
