/*
 * Describes one upload and turns it into a ReportData. Subclasses supply the channel-specific
 * headers and JSON extension; buildReport reads the body through the DataSource with the fixed
 * gzip encoding, merges those headers with the session id, and packs the result with the fixed
 * form field key and MIME type.
 */
package app.report2;

import app.sdk.AppInfo;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ReportRequest {
    public static final String TAG = "OooOo00";
    /**
     * Channel names that identify the kind of log being uploaded.
     */
    public static final String CLIENT_CHANNEL = "mahx-client";// 客户端日志
    public static final String CRASH_CHANNEL = "mahx-crash";// crash
    public static final String EVENT_CHANNEL = "mah-event";// 事件日志
    public static final String ABNORMAL_NDK_CHANNEL = "mah-abnormal-ndk-access";// 异常ndk访问日志
    public static final String DNS_CHANNEL = "mah-dns";// dns日志
    public static final String NDK_DEBUG_CHANNEL = "mah-ndk-debug";// ndk debug日志
    public static final String ACCESS_DEBUG_CHANNEL = "mah-access-debug";// access debug日志

    public final String channel;
    public final String encoding;
    public final String fileNameKey;
    public final String mimeType;
    public final String fileName;
    public final DataSource dataSource;
    public final int type;
    public final String sessionId;

    /**
     * Encoding, form field key and MIME type are the same for every request; only channel, file
     * name, data source, type and session id vary.
     */
    public ReportRequest(String channel, String fileName, DataSource dataSource, int type, String sessionId) {
        this.channel = channel;
        this.encoding = DataSource.ENCODING_GZIP;
        this.fileNameKey = "filename";
        this.mimeType = "application/octet-stream";
        this.fileName = fileName;
        this.dataSource = dataSource;
        this.type = type;
        this.sessionId = sessionId;
    }

    public final byte[] readBytes(){
        return dataSource.read(encoding);
    }

    public String getFileName(){
        return fileName;
    }

    public String getChannel(){
        return channel;
    }

    public ReportData buildReport() {
        byte[] body = readBytes();
        // A missing or empty body yields null, so no report is built.
        if (body == null || body.length == 0) {
            return null;
        }

        Map<String, String> headerMap = new HashMap<>();
        headerMap.putAll(getHeaders());
        // Written after the subclass headers, so it replaces any sessionId header a subclass
        // returned.
        headerMap.put("sessionId", sessionId);

        JSONObject extension = new JSONObject();
        putExtension(extension);
        // The extension object is stored as its JSON string, e.g.
        // {"appPackageName":"com.example"}, or {} when the subclass adds nothing.
        headerMap.put("extension", extension.toString());

        return new ReportData(channel, encoding, fileNameKey, fileName, body, mimeType, headerMap, type);
    }

    public static void putAppPackage(JSONObject extension, AppInfo appInfo){
        // A JSONException is swallowed and leaves extension without the key.
        try {
            if(!TextUtils.isEmpty(appInfo.getMetaPackageName())){
                extension.put(APP_PACKAGE_KEY, appInfo.getPackageName());
            }
        }catch (JSONException e){
        }
    }

    public static final String APP_PACKAGE_KEY = "appPackageName";

    public abstract Map<String, String> getHeaders();
    public abstract void putExtension(JSONObject extension);
}
