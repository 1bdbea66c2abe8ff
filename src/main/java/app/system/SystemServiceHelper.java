/*
 * Caches Android system services fetched through the application context held in
 * ViewFinder.appContext. It also turns Wi-Fi connection and scan data into WifiScan records and
 * hands out one shared single-thread executor. Each service getter uses double-checked locking on
 * the class over a volatile field, so after a non-null lookup later calls skip the lock, while a
 * null lookup is logged and retried the next time. The timestamp helper maps a value of unknown
 * unit onto the elapsedRealtime millisecond clock.
 */
package app.system;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import app.util3.EdgeToEdgeHelper;

import threads.WorkerThreadFactory;

import ui.ViewFinder;

import wifi.WifiScan;

import io.IoUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class SystemServiceHelper {

    public static volatile WifiManager wifiManager = null;
    public static volatile SensorManager sensorManager = null;
    public static volatile PackageManager packageManager = null;
    public static volatile PowerManager powerManager = null;
    public static volatile LocationManager locationManager = null;
    public static volatile ConnectivityManager connectivityManager = null;
    public static volatile TelephonyManager telephonyManager = null;
    public static volatile ThreadPoolExecutor executor = null;
    public static final Object executorLock = new Object();

    /**
     * Any exception, including one from a null app context, is logged and reported as not granted,
     * so callers get false rather than a crash.
     */
    public static boolean hasPermission(String permission) {
        try {
            return ((Context) ViewFinder.appContext).checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
        } catch (Exception e) {
            EdgeToEdgeHelper.logException("permission", e);
        } return false;
    }

    public static ConnectivityManager getConnectivityManager() {
        // The unlocked read skips synchronization once the field is set, and the second read
        // inside the lock stops two racing threads from both fetching.
        if (connectivityManager == null) {
            synchronized (SystemServiceHelper.class) {
                if (connectivityManager == null) {
                    connectivityManager = (ConnectivityManager)((Context) ViewFinder.appContext).getApplicationContext().getSystemService("connectivity");
                }
            }
        }
        // A null lookup is not stored, so the next call tries again and logs again.
        if (connectivityManager == null) {
            EdgeToEdgeHelper.info("SystemServerHelper", "get null connectivity manager");
        }
        return connectivityManager;
    }

    public static WifiManager getWifiManager() {
        if (wifiManager == null) {
            synchronized (SystemServiceHelper.class) {
                if (wifiManager == null) {
                    wifiManager = (WifiManager) ((Context) ViewFinder.appContext).getApplicationContext().getSystemService("wifi");
                }
            }
        }
        if (wifiManager == null) {
            EdgeToEdgeHelper.info("SystemServerHelper", "get null wifi manager");
        }
        return wifiManager;
    }

    public static SensorManager getSensorManager() {
        if (sensorManager == null) {
            synchronized (SystemServiceHelper.class) {
                if (sensorManager == null) {
                    sensorManager = (SensorManager) ((Context) ViewFinder.appContext).getApplicationContext().getSystemService("sensor");
                }
            }
        }
        if (sensorManager == null) {
            EdgeToEdgeHelper.info("SystemServerHelper", "get null sensor manager");
        }
        return sensorManager;
    }

    /**
     * Obtained from the context directly rather than through getSystemService, with the same
     * locking.
     */
    public static PackageManager getPackageManager2() {
        if (packageManager == null) {
            synchronized (SystemServiceHelper.class) {
                if (packageManager == null) {
                    packageManager = ((Context) ViewFinder.appContext).getApplicationContext().getPackageManager();
                }
            }
        }
        if (packageManager == null) {
            EdgeToEdgeHelper.info("SystemServerHelper", "get null package manager");
        }
        return packageManager;
    }

    public static LocationManager getLocationManager() {
        if (locationManager == null) {
            synchronized (SystemServiceHelper.class) {
                if (locationManager == null) {
                    locationManager = (LocationManager) ((Context) ViewFinder.appContext).getApplicationContext().getSystemService("location");
                }
            }
        }
        if (locationManager == null) {
            EdgeToEdgeHelper.info("SystemServerHelper", "get null location manager");
        }
        return locationManager;
    }

    public static WifiScan wifiInfoToRecord(WifiInfo wifiInfo) {
        // No record is built without info, or when the BSSID maps to 0 through IoUtils.macToLong.
        // The timestamp is taken now, so ageSeconds normally computes to 0 and the clamp only
        // catches a negative result.
        if (wifiInfo != null && 0 != IoUtils.macToLong(wifiInfo.getBSSID())) {
            WifiScan wifiScan = new WifiScan(true);
            wifiScan.frequency = wifiInfo.getFrequency();
            wifiScan.bssid = IoUtils.macToLong(wifiInfo.getBSSID());
            wifiScan.rssi = (short) wifiInfo.getRssi();
            wifiScan.ssid = wifiInfo.getSSID();
            wifiScan.timestamp = SystemClock.elapsedRealtime();
            wifiScan.ageSeconds = (short) ((SystemClock.elapsedRealtime() - wifiScan.timestamp) / 1000L);
            if (wifiScan.ageSeconds < 0) {
                wifiScan.ageSeconds = 0;
            }
            return wifiScan;
        }
        return null;
    }

    /**
     * Null entries are skipped and a null list gives an empty list; each element must be a
     * ScanResult or the cast throws.
     */
    public static ArrayList scanResultsToRecords(List scanResults) {
        ArrayList records = new ArrayList();
        if (scanResults != null) {
            for (Object obj : scanResults) {
                WifiScan wifiScan = null;
                ScanResult scanResult = (ScanResult) obj;
                if (scanResult != null) {
                    wifiScan = new WifiScan(false);
                    wifiScan.bssid = IoUtils.macToLong(scanResult.BSSID);
                    wifiScan.rssi = (short) scanResult.level;
                    wifiScan.ssid = scanResult.SSID;
                    wifiScan.frequency = scanResult.frequency;
                    // ScanResult.timestamp counts microseconds since boot, so dividing by 1000
                    // moves it onto the elapsedRealtime millisecond clock. For example, 5,000,000
                    // µs read at elapsedRealtime 12,500 gives timestamp 5000 and an age of 7 s.
                    wifiScan.timestamp = scanResult.timestamp / 1000L;
                    // The age is cast to short, so ages past 32767 s wrap, and a wrapped negative
                    // value is clamped to 0.
                    wifiScan.ageSeconds = (short) ((SystemClock.elapsedRealtime() - wifiScan.timestamp) / 1000L);
                    if (wifiScan.ageSeconds < 0) {
                        wifiScan.ageSeconds = 0;
                    }
                }
                if (wifiScan != null) {
                    records.add(wifiScan);
                }
            }
        }
        return records;
    }

    /**
     * Created once under executorLock, a separate lock from the class monitor used by the service
     * getters. One thread drains a queue of 2048 tasks; when the queue is full,
     * DiscardOldestPolicy drops the oldest waiting task to admit the new one, so submitting never
     * blocks.
     */
    public static Executor getExecutor() {
        if (executor == null) {
            synchronized (executorLock) {
                if (executor == null) {
                    executor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue(2048), new WorkerThreadFactory(4), new ThreadPoolExecutor.DiscardOldestPolicy());
                }
            }
        }
        return executor;
    }

    // Guesses the unit and clock of the given timestamp and returns it on the elapsedRealtime millisecond scale.
    public static long correctTimestamp(long base) {
        long corrected = base;
        long elapsedRealtime = SystemClock.elapsedRealtime();
        long nanoTime = System.nanoTime();
        // 0, Integer.MAX_VALUE and Long.MAX_VALUE count as no timestamp: the age becomes 0 and the
        // current elapsedRealtime is returned.
        if (corrected != 0 && corrected != 2147483647L && corrected != Long.MAX_VALUE) {
            // Each branch derives an age in ms, and the method returns elapsedRealtime minus that
            // age. The ratio tests use long division, so a quotient of 1 means the base is above
            // half the clock reading and at most equal to it. On API 30+, elapsedRealtime 100000
            // with base 80000 gives quotient 1, age 20000 and result 80000, the base itself.
            if (Build.VERSION.SDK_INT >= 30 && Math.abs((elapsedRealtime / corrected) - 1L) < 0.01d) {
                corrected = elapsedRealtime - corrected;
            } else if (Build.VERSION.SDK_INT != 29 || Math.abs((((double) (elapsedRealtime / corrected)) * 1000000.0d) - 1.0d) >= 0.01d) {
                // Below API 29, a base whose quotient against System.nanoTime is 1 is read as
                // nanoseconds: nanoTime 95,000,000,000 and base 90,000,000,000 give an age of 5000
                // ms, so the result is elapsedRealtime minus 5000.
                if (Build.VERSION.SDK_INT >= 29 || Math.abs((nanoTime / corrected) - 1L) >= 0.01d) {
                    if (Math.abs((((double) (elapsedRealtime / corrected)) * 1000000.0d) - 1.0d) < 0.01d) {
                        corrected = (long) (((double) elapsedRealtime) - (((double) corrected) / 1000000.0d));
                    } else if (Math.abs((((double) (elapsedRealtime / corrected)) * 1000.0d) - 1.0d) < 0.01d) {
                        corrected = (long) (((double) elapsedRealtime) - (((double) corrected) / 1000.0d));
                    } else if (Math.abs((elapsedRealtime / corrected) - 1L) < 0.01d) {
                        corrected = elapsedRealtime - corrected;
                    } else if (Math.abs((nanoTime / corrected) - 1L) < 0.01d) {
                        corrected = (long) ((nanoTime - corrected) / 1000000.0d);
                    } else if (Build.VERSION.SDK_INT >= 30) {
                        corrected = elapsedRealtime - corrected;
                    } else if (Build.VERSION.SDK_INT == 29) {
                        corrected = (long) (((double) elapsedRealtime) - (((double) corrected) / 1000000.0d));
                    } else if (Build.VERSION.SDK_INT >= 29) {
                        corrected = 0;
                    } else {
                        corrected = (long) ((nanoTime - corrected) / 1000000.0d);
                    }
                } else {
                    corrected = (long) ((nanoTime - corrected) / 1000000.0d);
                }
            } else {
                corrected = (long) (((double) elapsedRealtime) - (((double) corrected) / 1000000.0d));
            }
            // A base later than its clock reading gives a negative age, which is clamped here, so
            // the result never exceeds the current elapsedRealtime.
            if (corrected < 0) {
                corrected = 0;
            }
        } else {
            corrected = 0;
        }
        return elapsedRealtime - corrected;
    }

    public static Method cachedMethod;
    public static final String[] unknownCellIds = {"65535", "65535"};
    
}
