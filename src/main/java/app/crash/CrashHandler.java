/*
 * Records crashes into CrashRecordStore and sends them through CrashReportBuilder. Throwables
 * given to saveThrowable, including uncaught ones from the native listener, are only saved, and so
 * is native text accepted by processNativeLog. Exceptions passed to report are deduplicated by
 * stack hash and queued at once. flush later submits up to MAX_SEND_COUNT saved records and
 * deletes the rest.
 */
package app.crash;

import app.crypto.HashUtils;
import app.crypto.ThreadPools;
import app.logging.LogManager;
import app.logging2.Logs;
import app.sdk.ReportClient;
import app.sdk.SdkHost;

import crash.CrashListener;

import android.content.Context;
import android.text.TextUtils;

import com.mah.sdk.DeviceInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 核心崩溃处理器，负责托管崩溃的全生命周期。
 */
public class CrashHandler extends CrashReporter {

    public static final String LOG_TAG = Logs.getTagFor("");

    public final CrashRecordStore store;
    public final CrashReportBuilder sender;
    public final SdkHost host;
    /**
     * Hashes of stacks already sent by report from this instance; they are held in memory only and
     * never trimmed.
     */
    public final ArrayList<String> reportedHashes = new ArrayList<>();
    public final String appVersion;

    public CrashHandler(Context context, boolean enableNative, SdkHost host, boolean skipDalvikStack, ReportClient reportClient) {
        this.store = new CrashRecordStore(context);
        this.sender = new CrashReportBuilder(reportClient);
        this.host = host;
        if (enableNative) {
            ThreadPools.execute(() -> installHandler(context, skipDalvikStack));
        }
        appVersion = DeviceInfo.getAppVersion(context);
    }

    public static void forwardMessage(CrashHandler handler, String message) {
        handler.processNativeLog(message);
    }

    public static String getTag() {
        return LOG_TAG;
    }

    public static void handleThrowable(CrashHandler handler, Throwable throwable) {
        handler.saveThrowable(throwable);
    }

    /**
     * Saves an unhandled record with empty extra for the next flush; failures while building or
     * saving are swallowed.
     */
    public final void saveThrowable(Throwable throwable) {
        if (throwable == null) {
            return;
        }
        try {
            CrashRecord record = CrashRecord.create(throwable, false, "", appVersion);
            store.save(record);
        } catch (Throwable ignored) {
        }
    }

    @Override
    public void report(Throwable throwable) {
        report(throwable, null);
    }

    @Override
    public void report(Throwable throwable, String extra) {
        if (throwable == null) {
            return;
        }
        try {
            // The record is marked handled, so the upload text gets the extra marker and the
            // isUncaught header is false.
            CrashRecord record = CrashRecord.create(throwable, true, extra, appVersion);
            String stack = record.exception.stack;
            if (TextUtils.isEmpty(stack)) {
                return;
            }
            String fingerprint = HashUtils.hash(stack);
            // Example: reporting the same exception twice gives the same stack hash, so only the
            // first call submits.
            if (!reportedHashes.contains(fingerprint)) {
                reportedHashes.add(fingerprint);
                submitRecord(record, false);
            }
        } catch (Throwable ignored) {
        }
    }

    @Override
    public void flush() {
        List<CrashRecord> records = store.loadAll();
        int processed = 0;
        for (CrashRecord record : records) {
            // Example: with 7 loaded records, the first 5 are submitted and the other 2 are
            // deleted unsent; submitted ones stay stored until their upload succeeds.
            if (processed < CrashRecord.MAX_SEND_COUNT) {
                submitRecord(record, true);
            } else {
                store.remove(record);
            }
            processed++;
        }
    }

    public final void submitRecord(CrashRecord record, boolean fromCache) {
        // Invalid records are deleted rather than sent, so later flushes do not retry them.
        if (!record.isValid()) {
            store.remove(record);
            return;
        }
        sender.enqueueReport(record, store, fromCache);
    }

    public final void installHandler(Context context, boolean skipDalvikStack) {
        // onCrash uploads logs before saving the throwable, onReport hands native text to
        // processNativeLog, and onMessage does nothing.
        crash.CrashHandler.initCrashWithFlag(context, new CrashListener() {
            @Override
            public void onCrash(Thread thread, Throwable throwable) {
                LogManager.getInstance().uploadLogs();
                CrashHandler.this.saveThrowable(throwable);
            }

            @Override
            public void onReport(String message) {
                CrashHandler.this.processNativeLog(message);
            }

            @Override
            public void onMessage(String message) {
            }
        }, skipDalvikStack);
    }

    /**
     * Empty text notifies the host and uploads logs but saves nothing; non-empty text without a
     * matching frame line is ignored entirely.
     */
    public final void processNativeLog(String message) {
        if (TextUtils.isEmpty(message)) {
            host.notifyReady();
            LogManager.getInstance().uploadLogs();
            return;
        }
        if (CrashRecord.containsMahFrame(message)) {
            host.notifyReady();
            LogManager.getInstance().uploadLogs();
            try {
                CrashRecord record = CrashRecord.createFromText(message, appVersion);
                store.save(record);
            } catch (Throwable ignored) {
            }
        }
    }
}
