/*
 * Holds one crash's summary line, stack text and extra text, builds them from a throwable or raw
 * text, and converts them to and from JSON. extra is never null after construction.
 */
package app.crash;

import app.logging2.Logs;

import android.text.TextUtils;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 封装崩溃的核心信息：摘要、堆栈、额外日志。
 */
public class CrashInfo {

    public static final String LOG_TAG = Logs.getTagFor("");
    public final String summary;
    public final String stack;
    public final String extra;

    public CrashInfo(Throwable throwable, String extra) {
        this(CrashInfo.summaryOf(throwable), CrashInfo.stackTraceOf(throwable), extra);
    }

    public static CrashInfo fromJson(JSONObject json) {
        // optString without a default yields an empty string for a missing summary, so all three
        // fields come back non-null.
        String summary = json.optString("summary");
        String stack = json.optString("stack", "");
        String extra = json.optString("extra", "");
        return new CrashInfo(summary, stack, extra);
    }

    public CrashInfo(String stackTrace) {
        // A null trace gives an empty summary and an empty stack.
        this(firstLine(stackTrace), stackTrace == null ? "" : stackTrace, "");
    }

    public CrashInfo(String summary, String stack, String extra) {
        this.summary = summary;
        this.stack = stack;
        this.extra = extra == null ? "" : extra;
    }

    /**
     * Example: "E: boom\n  at f" gives summary "E: boom" and the whole text as stack; text without
     * a newline fills both fields with itself, and null or empty text leaves both empty.
     */
    public static CrashInfo fromText(String text) {
        String stack;
        String summary;
        if (!TextUtils.isEmpty(text)) {
            int lineEnd = text.indexOf("\n");
            if (lineEnd != -1) {
                summary = text.substring(0, lineEnd);
                stack = text;
            } else {
                stack = text;
                summary = text;
            }
        } else {
            stack = "";
            summary = "";
        }
        return new CrashInfo(summary, stack, "");
    }

    public static String firstLine(String text) {
        if (TextUtils.isEmpty(text)) {
            return "";
        }
        int lineEnd = text.indexOf("\n");
        if (lineEnd != -1) {
            return text.substring(0, lineEnd);
        } else {
            return text;
        }
    }

    /**
     * Capped at CrashRecord.MAX_STACK_LENGTH characters. Longer traces are cut off.
     */
    public static String stackTraceOf(Throwable throwable) {
        if (throwable == null) {
            return "";
        }
        StringWriter writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        throwable.printStackTrace(printWriter);
        // Closing flushes the PrintWriter so the StringWriter holds the full trace before it is
        // read.
        printWriter.close();
        String stackTrace = writer.toString();
        if (stackTrace.length() > CrashRecord.MAX_STACK_LENGTH) {
            return stackTrace.substring(0, CrashRecord.MAX_STACK_LENGTH);
        }
        return stackTrace;
    }

    public static String summaryOf(Throwable throwable) {
        if (throwable == null) {
            return "";
        }
        String summary = throwable.getClass().getName();
        // Example: an IllegalStateException with message "bad" gives
        // "java.lang.IllegalStateException: bad"; a null message leaves just the class name.
        if (throwable.getMessage() != null) {
            return summary + ": " + throwable.getMessage();
        }
        return summary;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("summary", summary);
        // An empty extra is omitted from the JSON, and fromJson restores it as an empty string.
        if (!TextUtils.isEmpty(extra)) {
            json.put("extra", extra);
        }
        json.put("stack", stack);
        return json;
    }
}
