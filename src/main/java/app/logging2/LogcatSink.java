package app.logging2;

import android.util.Log;

/**
 * Writes every level to logcat: detail goes out as info, fault as error and caution as warn.
 */
public class LogcatSink implements LogSink {

    /**
     * Keeps each debug entry below logcat's per-entry size limit, past which a message is cut off.
     */
    public static final int MAX_CHUNK_LENGTH = 3072;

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
        Log.i(tag, text);
    }

    @Override
    public void logFault(String tag, String text) {
        Log.e(tag, text);
    }

    @Override
    public void logWarn(String tag, String text) {
        Log.w(tag, text);
    }

    @Override
    public void logVerbose(String tag, String text) {
        Log.v(tag, text);
    }

    @Override
    public void logCaution(String tag, String text) {
        Log.w(tag, text);
    }

    // Long messages are written in pieces of at most MAX_CHUNK_LENGTH characters.
    @Override
    public void logDebug(String tag, String text) {
        // A null text throws NullPointerException here. For example, 7000 characters go out as
        // entries of 3072, 3072 and 856.
        if (text.length() <= MAX_CHUNK_LENGTH) {
            Log.d(tag, text);
        } else {
            while (text.length() > MAX_CHUNK_LENGTH) {
                String chunk = text.substring(0, MAX_CHUNK_LENGTH);
                text = text.substring(MAX_CHUNK_LENGTH);
                Log.d(tag, chunk);
            }
            // The remainder is between 1 and MAX_CHUNK_LENGTH characters, so this never writes an
            // empty entry.
            Log.d(tag, text);
        }
    }
}
