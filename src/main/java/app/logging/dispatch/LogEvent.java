package app.logging.dispatch;

/**
 * Immutable once built; fields are package-private for the dispatcher.
 */
public class LogEvent {
    public final String tag;
    final String message;
    final long timestamp;

    public LogEvent(String tag, String message, long timestamp) {
        this.tag = tag;
        this.message = message;
        this.timestamp = timestamp;
    }
}
