/*
 * Turns a CrashRecord into an upload job for the Logger2 dispatcher. Device and app fields are
 * read once at construction and copied into every UploadTask along with a session id. The task's
 * body is the formatted stack text, and its headers carry the record and device metadata. A
 * successful upload removes the record from the store, while a failed one leaves it for a later
 * flush.
 */
package app.crash;

import app.crypto.IoUtils;
import app.logging2.Logs;
import app.report2.LogCache;
import app.report2.Logger2;
import app.report2.ReportRequest;
import app.report2.ReportTask;
import app.report2.StringDataSource;
import app.sdk.ReportClient;

import com.mah.sdk.DeviceInfo;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 构建崩溃上报任务的构建器。
 */
public class CrashReportBuilder {

    public static final String LOG_TAG = Logs.getTagFor("");
    public final ReportClient reportClient;

    /**
     * These fields are filled by captureDeviceFields from the constructor and are empty only until
     * then.
     */
    public String packageName = "";
    public String imei = "";
    public String platform = "";
    public String model = "";
    public String abi = "";

    public static final String GZIP_FILE_NAME = "crash.gzip";

    public CrashReportBuilder(ReportClient reportClient) {
        this.reportClient = reportClient;
        captureDeviceFields();
    }

    public static String getTag() {
        return LOG_TAG;
    }

    public final void captureDeviceFields() {
        // Values are read only here, so ones that change later are not picked up by this builder.
        packageName = this.reportClient.getAppInfo().getPackageName();
        imei = this.reportClient.getEndpoint();
        platform = DeviceInfo.getPlatform();
        model = DeviceInfo.getModel();
        abi = IoUtils.getAbi();
    }

    public static String buildReportText(CrashInfo exception, boolean isHandled) {
        return formatReportText(exception, isHandled);
    }

    /**
     * Records sent from the store carry the previous run's session id, caught exceptions sent at
     * once the current one.
     */
    public final String getSessionId(boolean fromCache) {
        return reportClient.getConfig().getSessionId(fromCache);
    }

    /**
     * The marker is added only for handled exceptions, but extra is appended in both cases. Example:
     * stack "S" with extra "x" gives "S\nmahextra:x" when handled and "Sx" when not.
     */
    public static String formatReportText(CrashInfo exception, boolean isHandled) {
        String result = exception.stack;
        if (isHandled) {
            result = result + "\nmahextra:";
        }
        if (!TextUtils.isEmpty(exception.extra)) {
            result = result + exception.extra;
        }
        return result;
    }

    public void enqueueReport(final CrashRecord report, final CrashRecordStore store, boolean fromCache) {
        // The session id is picked now, based on whether the record came from the store.
        final UploadTask task = new UploadTask(report, getSessionId(fromCache), packageName, platform, model, imei, abi, reportClient);
        Logger2 dispatcher = Logger2.getInstance();
        ReportTask job = new ReportTask(task, new ReportTask.Callback() {
            @Override
            public void onSuccess() {
                // Removing only on success lets the next flush retry failed uploads.
                store.remove(report);
            }

            @Override
            public void onFailure() {
            }
        });
        dispatcher.enqueueLog(job);
    }

    /**
     * A crash-channel request named crash.gzip with high cache priority; its body is fixed when
     * the task is built.
     */
    public static class UploadTask extends ReportRequest {

        public final CrashRecord report;
        public final String abi;
        public final String imei;
        public final String model;
        public final String platform;
        public final String packageName;
        public final ReportClient reportClient;

        public UploadTask(CrashRecord report, String sessionId, String packageName, String platform, String model,
                          String imei, String abi, ReportClient reportClient) {
            // report.exception is read here, so a record needs a non-null exception, which
            // submitRecord ensures through isValid before enqueueing.
            super(ReportRequest.CRASH_CHANNEL, GZIP_FILE_NAME,
                    new StringDataSource(CrashReportBuilder.buildReportText(report.exception, report.isHandled)),
                    LogCache.PRIORITY_HIGH, sessionId);
            this.report = report;
            this.abi = abi;
            this.imei = imei;
            this.model = model;
            this.platform = platform;
            this.packageName = packageName;
            this.reportClient = reportClient;
        }

        @Override
        public void putExtension(JSONObject extra) {
            // Only the app package from reportClient is added to the JSON extension.
            ReportRequest.putAppPackage(extra, this.reportClient.getAppInfo());
        }

        @Override
        public Map<String, String> getHeaders() {
            // Twelve headers are added, matching the initial capacity. Example: a record from
            // report sends isUncaught false, one from saveThrowable sends true, and a native
            // record sends isNative true.
            HashMap<String, String> headers = new HashMap<>(12);
            headers.put("fromSDK", String.valueOf(report.isSdkCrash));
            headers.put("summary", report.exception.summary);
            headers.put("packageName", packageName);
            headers.put("timestamp", String.valueOf(report.timestamp));
            headers.put("platform", platform);
            headers.put("model", model);
            headers.put("appVersion", report.appVersion);
            headers.put("sdkVersion", report.sdkVersion);
            headers.put("isNative", String.valueOf(report.isNdk));
            headers.put("isUncaught", String.valueOf(!report.isHandled));
            headers.put("imei", imei);
            headers.put("abi", abi);
            return headers;
        }
    }
}
