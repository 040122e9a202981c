package app.logging2;

/**
 * Eight log levels; each implementation decides which of them reach output and at which Android
 * priority.
 */
public interface LogSink {

    void logError(String tag, String text);

    void logInfo(String tag, String text);

    void logDetail(String tag, String text);

    void logFault(String tag, String text);

    void logWarn(String tag, String text);

    void logVerbose(String tag, String text);

    void logCaution(String tag, String text);

    void logDebug(String tag, String text);
}
