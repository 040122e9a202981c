/*
 * Wraps one PreferenceStore named mah_sdk_preference, opened with the key from
 * MahxServer.getPreferenceKey(), and shares it process-wide through the static instance. Typed
 * getters and setters cover the crash marks, the abnormal-log report mark and time, the SDK start
 * time and a domains string. Missing keys read as false, 0 or "". The exception is the report
 * time, which defaults to the current time.
 */
package app.proxy;

import app.crypto.PreferenceStore;

import android.content.Context;

import com.mah.ndk.MahxServer;

public class SdkPreferences {
    public static final String DOMAINS_KEY = "domains";
    public static final String NDK_CRASH_MARK_KEY = "ndk_crash_mark";
    public static final String PREFS_NAME = "mah_sdk_preference";
    public static final String REPORT_ABNORMAL_LOG_MARK_KEY = "report_abnormal_log_mark";
    public static final String REPORT_ABNORMAL_LOG_TIME_KEY = "report_abnormal_log_time";
    public static final String SDK_CRASH_MARK_KEY = "sdk_crash_mark";
    public static final String SDK_START_TIME_KEY = "sdk_start_time";
    public static volatile SdkPreferences instance;
    public final PreferenceStore prefs;

    public SdkPreferences(Context context) {
        this.prefs = new PreferenceStore(context, PREFS_NAME, MahxServer.getPreferenceKey());
    }

    public final void init() {
    }

    public static SdkPreferences getInstance(Context context) {
        // Both locks take the same monitor, so every call synchronizes. Only the first caller's
        // context is used; contexts passed by later callers are ignored.
        synchronized (SdkPreferences.class) {
            if (instance == null) {
                synchronized (SdkPreferences.class) {
                    if (instance == null) {
                        setInstance(new SdkPreferences(context));
                    }
                }
            }
        }
        return instance;
    }

    /**
     * Replaces the shared instance without taking the class lock and then runs init on the new
     * instance; getInstance will not create another one while this one is set.
     */
    public static void setInstance(SdkPreferences preferences) {
        instance = preferences;
        instance.init();
    }

    public boolean isNdkCrashMark() {
        return this.prefs.getBoolean(NDK_CRASH_MARK_KEY, false);
    }

    public void setNdkCrashMark(boolean mark) {
        this.prefs.putBoolean(NDK_CRASH_MARK_KEY, mark);
    }

    public boolean isReportAbnormalLogMark() {
        return this.prefs.getBoolean(REPORT_ABNORMAL_LOG_MARK_KEY, false);
    }

    public void setReportAbnormalLogMark(boolean mark) {
        this.prefs.putBoolean(REPORT_ABNORMAL_LOG_MARK_KEY, mark);
    }

    public long getSdkStartTime() {
        return prefs.getLong(SDK_START_TIME_KEY, 0);
    }

    public void setSdkStartTime(long time) {
        prefs.putLong(SDK_START_TIME_KEY, time);
    }

    public boolean isSdkCrashMark() {
        return prefs.getBoolean(SDK_CRASH_MARK_KEY, false);
    }

    public void setSdkCrashMark(boolean mark) {
        prefs.putBoolean(SDK_CRASH_MARK_KEY, mark);
    }

    public String getReportAbnormalLogTime() {
        // With no stored value, each call returns the current time as a decimal string, so an
        // unset key reads as now and changes from call to call.
        return prefs.getString(REPORT_ABNORMAL_LOG_TIME_KEY, String.valueOf(System.currentTimeMillis()));
    }

    public void setReportAbnormalLogTime(String time) {
        prefs.putString(REPORT_ABNORMAL_LOG_TIME_KEY, time);
    }

    public String getDomains() {
        return prefs.getString(DOMAINS_KEY, "");
    }

    public void setDomains(String domains) {
        prefs.putString(DOMAINS_KEY, domains);
    }

    public PreferenceStore getPrefs() {
        return prefs;
    }
}
