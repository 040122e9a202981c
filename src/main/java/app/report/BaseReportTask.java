/*
 * Builds a report request at normal cache priority. Its headers identify the app, the device and
 * the SDK, and its extension carries the app package from the client's AppInfo.
 */
package app.report;

import app.report2.DataSource;
import app.report2.LogCache;
import app.report2.ReportRequest;
import app.sdk.ReportClient;

import android.content.Context;

import com.mah.sdk.DeviceInfo;
import com.mah.sdk.MahProxy;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * A report with the standard device and app headers, cached at normal priority.
 */
public class BaseReportTask extends ReportRequest {
    public final Context context;
    public final ReportClient client;

    public BaseReportTask(String channel, String fileName, DataSource dataSource, String sessionId,
                          Context context, ReportClient client) {
        super(channel, fileName, dataSource, LogCache.PRIORITY_NORMAL, sessionId);
        this.context = context;
        this.client = client;
    }

    @Override
    public Map<String, String> getHeaders() {
        // The headers are rebuilt on every call, so timestamp reflects when they are requested,
        // not when the task was created.
        Map<String, String> headers = new HashMap<>(8);
        headers.put("packageName", client.getAppInfo().getPackageName());
        headers.put("timestamp", String.valueOf(System.currentTimeMillis()));
        headers.put("platform", DeviceInfo.getPlatform());
        headers.put("model", DeviceInfo.getModel());
        headers.put("appVersion", DeviceInfo.getAppVersion(context));
        headers.put("sdkVersion", MahProxy.getVersion());
        // The imei header carries whatever was given to the client's setEndpoint; ProxyManager
        // sets it to the device's ANDROID_ID.
        headers.put("imei", client.getEndpoint());
        return headers;
    }

    @Override
    public void putExtension(JSONObject extension) {
        putAppPackage(extension, client.getAppInfo());
    }
}
