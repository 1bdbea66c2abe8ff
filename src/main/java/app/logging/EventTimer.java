/*
 * Process-wide singleton holding, for each key, the first elapsedRealtime reading seen while
 * enabled is false.
 */
package app.logging;

import android.os.SystemClock;

import java.util.concurrent.ConcurrentHashMap;

public final class EventTimer {

    public static final EventTimer INSTANCE;

    public volatile boolean enabled;
    public ConcurrentHashMap<String, Long> timestamps;

    static {
        EventTimer timer = new EventTimer();
        timer.timestamps = new ConcurrentHashMap<>();
        INSTANCE = timer;
    }

    /**
     * Later calls for an already recorded key leave its time unchanged, and setting enabled to
     * true stops recording. A null key throws inside ConcurrentHashMap and is swallowed.
     */
    public final void recordTimestamp(String key) {
        if (!this.enabled) {
            try {
                Long value = this.timestamps.get(key);
                if (value == null) {
                    ConcurrentHashMap<String, Long> concurrentHashMap = this.timestamps;
                    concurrentHashMap.put(key, SystemClock.elapsedRealtime());
                }
            } catch (Exception e) {
            }
        }
    }

}
