/*
 * Resolves and creates the engine's log directory, and separately passes a chosen directory to the
 * native MahxServer; a path from getLogDirectory reaches the engine only once
 * onLogDirectoryChanged is called with it.
 */
package com.mah.sdk;

import android.content.Context;

import com.mah.ndk.MahxServer;

import java.io.File;

/**
 * Where the proxy engine writes its access log.
 */
public class SdkStorage {
    public static final String LOG_DIR = "mah_log";

    /**
     * The log directory under the app's external (when external) or internal files dir, created;
     * "" when it cannot be.
     */
    public static String getLogDirectory(Context context, boolean external) {
        // getExternalFilesDir can return null when external storage is unavailable, which leads to
        // the empty result.
        File base = external ? context.getExternalFilesDir(null) : context.getFilesDir();
        if (base == null) {
            return "";
        }
        File dir = new File(base, LOG_DIR);
        // mkdirs returns false for a directory that already exists, so the exists check comes
        // first and only a real creation failure gives an empty string.
        if (!dir.exists() && !dir.mkdirs()) {
            return "";
        }
        return dir.getAbsolutePath();
    }

    public static void onLogDirectoryChanged(String dir) {
        MahxServer.setLogDirectory(dir);
    }
}
