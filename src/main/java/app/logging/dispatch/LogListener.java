/*
 * Callback run for each dispatched event while the dispatcher's lock is held.
 */
package app.logging.dispatch;

public interface LogListener {
    void onEvent(LogEvent event);
}
