package app.logging2;

import android.util.Log;

/**
 * Only error, info and warn reach logcat. Detail, fault, verbose, caution and debug are dropped
 * silently.
 */
public class ReleaseLogSink implements LogSink {

    @Override
    public void logError(String tag, String text) {
        Log.e(tag, text);
    }

    @Override
    public void logInfo(String tag, String text) {
        Log.i(tag, text);
    }

    @Override
    public void logDetail(String tag, String text) {

    }

    @Override
    public void logFault(String tag, String text) {

    }

    @Override
    public void logWarn(String tag, String text) {
        Log.w(tag, text);
    }

    @Override
    public void logVerbose(String tag, String text) {

    }

    @Override
    public void logCaution(String tag, String text) {

    }

    @Override
    public void logDebug(String tag, String text) {

    }
}
