/*
 * Listener contract with argument-free notifications for a start and a stop.
 */
package app.call;

public interface StatusCallback {
    void onStart();

    void onStop();
}
