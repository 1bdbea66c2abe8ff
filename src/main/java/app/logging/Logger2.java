/*
 * Logging sink taking a tag and message at error, info and warning levels, plus status messages
 * with an explicit level.
 */
package app.logging;

public interface Logger2 {
    void error(String tag, String message);
    void info(String tag, String message);
    void status(String tag, String message, String level);
    void warn(String tag, String message);
}
