/*
 * Time helpers built on shared SimpleDateFormat statics and c_2. They compute the difference
 * between now and a given value, format durations as mm:ss or h:mm:ss, and build file names from a
 * prefix and the current time down to milliseconds.
 */
package util;

import app.text.StringBuilderHelper;

import com.bumptech.glide.c_2;

import java.text.SimpleDateFormat;
import java.util.Locale;

public abstract class TimeUtils {
    public static final SimpleDateFormat compactFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");

    /**
     * Formats now with c_2.B, keeps at most the first 10 characters, converts that with c_2.A, and
     * returns the absolute difference from time. Any exception gives -1, and the long result is
     * narrowed with a plain int cast.
     */
    public static int getTimeDifference(long time) {
        long difference;
        try {
            String now = c_2.B(System.currentTimeMillis());
            if (now.length() > 10) {
                now = now.substring(0, 10);
            }

            difference = Math.abs(c_2.A(now) - time);
        } catch (Exception e) {
            return -1;
        }

        return (int) difference;
    }

    /**
     * When minOneSecond is true, every input under 1000, negatives included, returns 00:01.
     */
    public static String formatDuration(long millis, boolean minOneSecond) {
        if (minOneSecond && millis < 1000L) {
            return String.format(Locale.getDefault(), "%s%02d:%02d", "", 0, 1);
        } else {
            String sign;
            if (millis < 0L) {
                sign = "-";
            } else {
                sign = "";
            }

            // Hours are not wrapped at 24. For example, 3725000 ms gives 3725 s and "1:02:05",
            // 65000 gives "01:05", and -65000 gives "-01:05".
            long totalSeconds = Math.abs(millis) / 1000L;
            long seconds = totalSeconds % 60L;
            long minutes = totalSeconds / 60L % 60L;
            long hours = totalSeconds / 3600L;
            if (hours > 0L) {
                return String.format(Locale.getDefault(), "%s%d:%02d:%02d", sign, hours, minutes, seconds);
            } else {
                return String.format(Locale.getDefault(), "%s%02d:%02d", sign, minutes, seconds);
            }
        }
    }

    public static String buildFileName(String prefix) {

        long now = System.currentTimeMillis();
        // A prefix such as IMG_ is followed by 17 digits, from the year through milliseconds, in
        // the default time zone.
        return StringBuilderHelper.of(prefix).append(compactFormat.format(now)).toString();
    }

    public static final SimpleDateFormat monthFormat = new SimpleDateFormat("yyyy-MM");

    public static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
}
