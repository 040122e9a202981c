package app.logging2;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.text.TextUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.UnknownHostException;
import java.util.Locale;

/**
 * Static front for logging. Every call reads the current sink under LOCK, so a sink swapped by
 * setSink applies to the next call on any thread.
 */
public class Logs {

    public static final String DEFAULT_TAG = "MAH";

    public static final Object LOCK = new Object();
    /**
     * Starts as ReleaseLogSink, so until another sink is set only error, info and warn are
     * written.
     */
    public static LogSink sink = new ReleaseLogSink();
    /**
     * Read and written without LOCK, so a tag set on one thread is not guaranteed to be visible on
     * another.
     */
    public static String currentTag = DEFAULT_TAG;

    /**
     * Null is ignored and leaves the previous sink in place.
     */
    public static void setSink(LogSink logSink) {
        synchronized (LOCK) {
            if (logSink != null) {
                sink = logSink;
            }
        }
    }

    public static boolean isEnabled() {
        return false;
    }

    public static void fault(String tag, String text) {
        getSink().logFault(tag, text);
    }

    public static void error(String tag, String text) {
        getSink().logError(tag, text);
    }

    public static void detail(String tag, String text) {
        getSink().logDetail(tag, text);
    }

    public static void verbose(String tag, String text) {
        getSink().logVerbose(tag, text);
    }

    /**
     * Formatting uses Locale.US so numbers read the same on every device, e.g. 1.5 rather than
     * 1,5. The string is built before the sink is called, so levels a sink drops still pay for
     * formatting. A bad format throws IllegalFormatException here.
     */
    public static void infoFormat(String tag, String format, Object... args) {
        getSink().logInfo(tag, String.format(Locale.US, format, args));
    }

    public static void caution(String tag, String text) {
        getSink().logCaution(tag, text);
    }

    public static void warn(String tag, String text) {
        getSink().logWarn(tag, text);
    }

    public static void faultFormat(String tag, String format, Object... args) {
        getSink().logFault(tag, String.format(Locale.US, format, args));
    }

    public static void errorFormat(String tag, String format, Object... args) {
        getSink().logError(tag, String.format(Locale.US, format, args));
    }

    public static void detailFormat(String tag, String format, Object... args) {
        getSink().logDetail(tag, String.format(Locale.US, format, args));
    }

    public static void cautionFormat(String tag, String format, Object... args) {
        getSink().logCaution(tag, String.format(Locale.US, format, args));
    }

    public static void info(String tag, String text) {
        getSink().logInfo(tag, text);
    }

    public static void warnFormat(String tag, String format, Object... args) {
        getSink().logWarn(tag, String.format(Locale.US, format, args));
    }

    public static void errorThrowable(String tag, Throwable throwable) {
        getSink().logError(tag, stackTraceOf(throwable));
    }

    public static void cautionWithMessage(String tag, String text, Throwable throwable) {
        getSink().logCaution(tag, text + "\n" + stackTraceOf(throwable));
    }

    /**
     * When the trace is empty, the text keeps a trailing newline.
     */
    public static void errorWithMessage(String tag, String text, Throwable throwable) {
        getSink().logError(tag, text + "\n" + stackTraceOf(throwable));
    }

    public static void cautionThrowable(String tag, Throwable throwable) {
        getSink().logCaution(tag, stackTraceOf(throwable));
    }

    /**
     * Logs under currentTag instead of a caller-supplied tag.
     */
    public static void detailFormatTag(String format, Object... args) {
        getSink().logDetail(currentTag, String.format(Locale.US, format, args));
    }

    public static LogSink getSink() {
        synchronized (LOCK) {
            return sink;
        }
    }

    public static String getTag() {
        return currentTag;
    }

    /**
     * The argument is ignored; the result is always currentTag.
     */
    public static String getTagFor(String tag) {
        return currentTag;
    }

    public static void debug(String tag, String text) {
        getSink().logDebug(tag, text);
    }

    public static void debugFormat(String tag, String format, Object... args) {
        getSink().logDebug(tag, String.format(Locale.US, format, args));
    }

    public static void debugTagFormat(String format, Object... args) {
        getSink().logDebug(currentTag, String.format(Locale.US, format, args));
    }

    public static void faultWithMessage(String tag, String text, Throwable throwable) {
        getSink().logFault(tag, text + "\n" + stackTraceOf(throwable));
    }

    public static void faultThrowable(String tag, Throwable throwable) {
        getSink().logFault(tag, stackTraceOf(throwable));
    }

    public static boolean isDebuggable(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * Null or empty tags are ignored, so this method never makes currentTag empty.
     */
    public static void setTag(String tag) {
        if (!TextUtils.isEmpty(tag)) {
            currentTag = tag;
        }
    }

    // Empty for null or when any cause in the chain is an UnknownHostException.
    public static String stackTraceOf(Throwable throwable) {
        if (throwable == null) {
            return "";
        }

        // The whole cause chain is checked, so an UnknownHostException wrapped inside another
        // exception still suppresses the trace.
        Throwable current = throwable;
        while (current != null) {
            if (current instanceof UnknownHostException) {
                return "";
            }
            current = current.getCause();
        }

        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);
        // The printed trace includes every cause, so the result can span many lines.
        throwable.printStackTrace(printWriter);
        printWriter.flush();
        return stringWriter.toString();
    }
}
