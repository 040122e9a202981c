/*
 * Static helpers that read device and app facts from the Android framework; the two lookups that
 * take a Context turn any failure or null into an empty string.
 */
package com.mah.sdk;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

/**
 * Device and app fields sent with reports.
 */
public class DeviceInfo {

    public static String getPlatform() {
        return SdkUtils.getPlatform();
    }

    public static String getModel() {
        return Build.MODEL;
    }

    /**
     * The app's versionName, "" when unknown.
     */
    public static String getAppVersion(Context context) {
        try {
            // getPackageInfo throws NameNotFoundException for an unknown package; the catch turns
            // that, and any other exception, into "".
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return name == null ? "" : name;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The device's ANDROID_ID, "" when unknown.
     */
    public static String getDeviceId(Context context) {
        try {
            String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            return id == null ? "" : id;
        } catch (Exception e) {
            return "";
        }
    }
}
