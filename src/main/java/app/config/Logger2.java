package app.config;

import android.util.Log;

/**
 * Logs an error caught inside a component method: the tag names the component, the second argument
 * the method that failed.
 */
public final class Logger2 {
    private Logger2() {
    }

    public static void logError(String tag, String method, Throwable error) {
        Log.e(tag, method, error);
    }

    public static void error(String tag, String method, Throwable error) {
        Log.e(tag, method, error);
    }
}
