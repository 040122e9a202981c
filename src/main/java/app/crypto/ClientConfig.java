/*
 * Holds two session ids and picks between them by whether a report came from the cache.
 */
package app.crypto;

/**
 * Report session ids: the current run's, and the previous run's for reports made before this
 * start (cached ones, native crashes).
 */
public class ClientConfig {
    public final String sessionId;
    public final String previousSessionId;

    public ClientConfig(String sessionId, String previousSessionId) {
        this.sessionId = sessionId;
        this.previousSessionId = previousSessionId;
    }

    public String getSessionId() {
        return sessionId;
    }

    /**
     * The previous run's session id for reports from the cache, the current one otherwise.
     */
    public String getSessionId(boolean fromCache) {
        // EventLogManager, LogUploader and DebugLogger call the no-argument form, so their reports
        // carry the current id.
        return fromCache ? previousSessionId : sessionId;
    }
}
