/*
 * Formats a nullable count for display and holds a regex that matches exactly four digits, such as
 * "1234".
 */
package app.settings;

import kotlin.text.Regex;

/** count=1 → "1 人"；count=0 → "暂无"；null → "—"。 */
public abstract class CountFormatter {
    public static final Regex YEAR_REGEX = new Regex("^\\d{4}$");

    public static String formatCount(Integer count) {
        if (count == null) {
            return "—";
        }
        // Zero and negative counts both give "暂无".
        if (count > 0) {
            return count + " 人";
        }
        return "暂无";
    }
}
