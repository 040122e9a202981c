/*
 * Wraps a text batch in a report request and enqueues it on the shared report logger. Device and
 * app details are read once when the uploader is built and copied into each request, which sends
 * them as headers with the app id and a fresh timestamp. The fromCache flag picks the session id
 * for the request. Both callbacks are empty, so the caller learns nothing of the outcome.
 */
package melmelio;

import app.report2.DataSource;
import app.report2.LogCache;
import app.report2.Logger2;
import app.report2.ReportRequest;
import app.report2.ReportTask;
import app.report2.StringDataSource;
import app.sdk.ReportClient;

import android.content.Context;

import com.mah.sdk.DeviceInfo;
import com.mah.sdk.MahProxy;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MelmeLioUploader {

    public final Context context;
    public final ReportClient settings;

    public String platform;
    public String model;
    public String appVersion;
    public String sdkVersion;
    public String imei;

    public MelmeLioUploader(Context context, ReportClient settings) {
        this.context = context;
        this.settings = settings;
        loadDeviceInfo();
    }

    public void sendReport(String content, boolean fromCache) {
        DataSource dataSource = new StringDataSource(content);
        AccessReportRequest request = new AccessReportRequest(dataSource, settings, fromCache, platform, model, appVersion, sdkVersion, imei);
        ReportTask task = new ReportTask(request, new ReportTask.Callback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onFailure() {
            }
        });
        Logger2.getInstance().enqueueLog(task);
    }

    /**
     * These values are captured once, so a change after construction does not show up in later
     * reports.
     */
    public final void loadDeviceInfo() {
        this.platform = DeviceInfo.getPlatform();
        this.model = DeviceInfo.getModel();
        this.appVersion = DeviceInfo.getAppVersion(context);
        this.sdkVersion = MahProxy.getVersion();
        // The imei field is filled from the client's endpoint, not from DeviceInfo.
        this.imei = settings.getEndpoint();
    }

    /**
     * Every instance uses the same report type, file name and high priority, and only the data and
     * session id vary.
     */
    public static class AccessReportRequest extends ReportRequest {
        public final ReportClient settings;
        public final String platform;
        public final String model;
        public final String appVersion;
        public final String sdkVersion;
        public final String imei;

        /**
         * The fromCache flag only chooses the session id through selectSessionId. It is not stored.
         */
        public AccessReportRequest(DataSource dataSource,
                                   ReportClient settings,
                                   boolean fromCache,
                                   String platform,
                                   String model,
                                   String appVersion,
                                   String sdkVersion,
                                   String imei) {
            // selectSessionId is static because it must run inside the super call, before any
            // field of this request is set.
            super("mah-abnormal-ndk-access", "ndk-abnormal-access.log", dataSource, LogCache.PRIORITY_HIGH, selectSessionId(settings, fromCache));
            this.settings = settings;
            this.platform = platform;
            this.model = model;
            this.appVersion = appVersion;
            this.sdkVersion = sdkVersion;
            this.imei = imei;
        }

        @Override
        public void putExtension(JSONObject extension) {
            // Only the app package goes into the JSON extension, while device details travel in
            // getHeaders.
            putAppPackage(extension, this.settings.getAppInfo());
        }

        @Override
        public Map<String, String> getHeaders() {
            Map<String, String> headers = new HashMap<>(8);
            headers.put("packageName", settings.getAppInfo().getAppId());
            // The timestamp is taken each time getHeaders is called, not when the lines were
            // collected.
            headers.put("timestamp", String.valueOf(System.currentTimeMillis()));
            headers.put("platform", this.platform);
            headers.put("model", this.model);
            headers.put("appVersion", this.appVersion);
            headers.put("sdkVersion", this.sdkVersion);
            headers.put("imei", this.imei);
            return headers;
        }

        /**
         * True selects the previous run's session id, false the current one.
         */
        public static String selectSessionId(ReportClient settings, boolean fromCache) {
            // The id is looked up on each call, so it follows whatever the client's config holds
            // when the request is built.
            return settings.getConfig().getSessionId(fromCache);
        }
    }
}
