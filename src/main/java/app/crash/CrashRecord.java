/*
 * Describes one crash: its id, time, native, handled and SDK flags, SDK and app versions, and
 * CrashInfo. It serialises the crash to a JSON string for storage. create builds records from a
 * throwable's root cause, createFromText builds them from native text, and parse builds them from
 * stored JSON. isSdkRelated sets the SDK flag from the stack text, and isValid decides whether a
 * record may be sent.
 */
package app.crash;

import app.logging2.Logs;

import android.text.TextUtils;

import com.mah.sdk.MahProxy;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 描述单次崩溃的完整上下文，包含异常信息与元数据。
 */
public class CrashRecord {

    public static final int MAX_STACK_LENGTH = 20480;
    public static final String LOG_TAG = Logs.getTagFor("");
    /**
     * The most stored records submitted per flush; CrashHandler deletes the rest.
     */
    public static final int MAX_SEND_COUNT = 5;
    public static final String SDK_PACKAGE = "com.mah.sdk";

    public final String uuid;
    public final long timestamp;
    public final boolean isNdk;
    public final String sdkVersion;
    public final boolean isSdkCrash;
    public final CrashInfo exception;
    public final boolean isHandled;
    public final String appVersion;

    public CrashRecord(String uuid, long timestamp, boolean isNdk, String sdkVersion, boolean isSdkCrash,
                       CrashInfo exception, boolean isHandled, String appVersion) {
        this.uuid = uuid;
        this.timestamp = timestamp;
        this.isNdk = isNdk;
        this.sdkVersion = sdkVersion;
        this.isSdkCrash = isSdkCrash;
        this.exception = exception;
        this.isHandled = isHandled;
        this.appVersion = appVersion;
    }

    public static Throwable rootCause(Throwable throwable) {
        // Example: a RuntimeException caused by an IOException resolves to the IOException, so
        // only the innermost stack is recorded.
        Throwable cause = throwable.getCause();
        if (cause == null) {
            return throwable;
        }
        return rootCause(cause);
    }

    public static boolean isMahStack(String line) {
        // Both conditions must hold: a line with "libmahjni.so" but no "module=" does not match.
        return line.contains("module=") && (line.contains("/mahx") || line.contains("libmahjni.so"));
    }

    public static boolean containsMahFrame(String stackTrace) {
        String[] lines = stackTrace.split("\n");
        for (String line : lines) {
            if (isMahStack(line)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isSdkRelated(String stack) {
        // Any mention of the SDK package counts before native frame lines are scanned; empty
        // stacks never count.
        if (TextUtils.isEmpty(stack)) {
            return false;
        } else if (stack.contains(SDK_PACKAGE)) {
            return true;
        } else {
            return containsMahFrame(stack);
        }
    }

    public String toJsonString() {
        JSONObject json = new JSONObject();
        try {
            json.put("uuid", uuid);
            json.put("timestamp", timestamp);
            json.put("isSdkCrash", isSdkCrash);
            json.put("isNDK", isNdk);
            json.put("sdkVersion", sdkVersion);
            json.put("appVersion", appVersion);
            // isHandled is not written, so parse always restores records as unhandled.
            if (exception != null) {
                json.put("exception", exception.toJson());
            }
            return json.toString();
        } catch (JSONException e) {
            // The empty string is stored as is, and parse later rejects it, so loadAll skips that
            // entry.
            return "";
        }
    }

    /**
     * Java records are never marked native.
     */
    public static CrashRecord create(Throwable throwable, boolean isHandled, String extra, String appVersion) {
        // A new random UUID is the store key, so saving the same throwable twice makes two
        // entries.
        String uuid = UUID.randomUUID().toString();
        long timestamp = System.currentTimeMillis();
        Throwable root = rootCause(throwable);
        CrashInfo exception = new CrashInfo(root, extra);
        boolean isSdkCrash = isSdkRelated(exception.stack);
        String sdkVersion = MahProxy.getVersion();
        return new CrashRecord(uuid, timestamp, false, sdkVersion, isSdkCrash, exception, isHandled, appVersion);
    }

    public static CrashRecord createFromText(String text, String appVersion) {
        CrashInfo info = CrashInfo.fromText(text);
        String uuid = UUID.randomUUID().toString();
        long timestamp = System.currentTimeMillis();
        boolean isSdkCrash = isSdkRelated(info.stack);
        String sdkVersion = MahProxy.getVersion();
        // The record is native and unhandled, so saving it does not set the store's SDK crash
        // mark.
        return new CrashRecord(uuid, timestamp, true, sdkVersion, isSdkCrash, info, false, appVersion);
    }

    public static CrashRecord parse(String json) throws JSONException {
        JSONObject record = new JSONObject(json);
        // Missing fields fall back to empty strings, 0 or false.
        String uuid = record.optString("uuid");
        long timestamp = record.optLong("timestamp");
        boolean isNdkCrash = record.optBoolean("isNDK", false);
        String sdkVersion = record.optString("sdkVersion", "");
        String appVersion = record.optString("appVersion", "");
        boolean isSdkCrash = record.optBoolean("isSdkCrash", false);
        JSONObject exceptionJson = record.optJSONObject("exception");
        CrashInfo exception = null;
        // Without an exception object the record keeps a null exception and fails isValid.
        if (exceptionJson != null) {
            exception = CrashInfo.fromJson(exceptionJson);
        }
        return new CrashRecord(uuid, timestamp, isNdkCrash, sdkVersion, isSdkCrash, exception, false, appVersion);
    }

    public boolean isValid() {
        // Example: a record saved while sdkVersion was empty is never sent and is deleted when
        // submitted.
        return exception != null && !TextUtils.isEmpty(sdkVersion) && !TextUtils.isEmpty(appVersion);
    }
}
