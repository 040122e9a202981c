/*
 * Reads and writes three string settings in one private SharedPreferences file; each getter
 * returns "" when its key was never written.
 */
package app.sdk;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The last configured report channel, upload URL and auth URL, kept across runs in the
 * SdkConstants.REMOTE_PREFS_NAME preferences. An empty value means the built-in default. The same
 * keys are the settings that point a run at other servers (e.g. this machine's stand-ins).
 */
public class ReportStorage {
    public static final String KEY_CHANNEL = "channel";
    public static final String KEY_UPLOAD_URL = "upload_url";
    public static final String KEY_AUTH_URL = "auth_url";

    public final SharedPreferences prefs;

    public ReportStorage(Context context) {
        // MODE_PRIVATE limits the file to this app's own user id.
        this.prefs = context.getSharedPreferences(SdkConstants.REMOTE_PREFS_NAME, Context.MODE_PRIVATE);
    }

    public String getChannel() {
        return prefs.getString(KEY_CHANNEL, "");
    }

    public void setChannel(String channel) {
        // apply() writes to disk asynchronously, but the in-memory preferences hold the new value
        // at once, so a following get returns it.
        prefs.edit().putString(KEY_CHANNEL, channel).apply();
    }

    public String getUploadUrl() {
        return prefs.getString(KEY_UPLOAD_URL, "");
    }

    public void setUploadUrl(String url) {
        prefs.edit().putString(KEY_UPLOAD_URL, url).apply();
    }

    public String getAuthUrl() {
        return prefs.getString(KEY_AUTH_URL, "");
    }

    public void setAuthUrl(String url) {
        // ProxyManager.applyConfig calls this only for a non-empty authUrl, so a config without
        // one keeps the stored value.
        prefs.edit().putString(KEY_AUTH_URL, url).apply();
    }
}
