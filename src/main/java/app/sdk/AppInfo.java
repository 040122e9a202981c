/*
 * Holds per-app identity and storage for the SDK: the app key, the package name, a channel that
 * can be filled in once, and two values read from the app's manifest metadata. Construction
 * resolves a private data directory under the files dir, trying the plain app key first and a
 * hashed key second, and records which name was used so external paths match it. getAppId prefers
 * the metadata package name and otherwise joins the package name with the channel.
 */
package app.sdk;

import app.crypto.HashUtils;
import app.crypto.IoUtils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

public class AppInfo {
    public final AtomicReference<String> channel;
    public File dataDir;
    /**
     * Set only by ensureDataDir when the hashed directory was used; resolveSubDir reads it so
     * external storage follows the same choice.
     */
    public boolean usingFallbackDir;
    public final Context context;
    public final String metaPackageName;
    public final String appKey;
    public String fallbackSubDir;
    public final String fingerprint;
    public final String packageName;

    public AppInfo(Context context, String appKey, String packageName, String initialChannel) {
        this.context = IoUtils.applicationContext(context);
        this.appKey = appKey;
        this.packageName = packageName;
        this.channel = new AtomicReference<>(initialChannel);
        this.usingFallbackDir = false;
        this.fallbackSubDir = "";
        // Must run after context and appKey are assigned, since ensureDataDir reads both; the
        // result is null if neither directory can be created.
        this.dataDir = ensureDataDir();
        String resolvedPackage = null;
        String resolvedFingerprint = null;
        try {
            PackageManager pm = this.context.getPackageManager();
            // Without GET_META_DATA, metaData is not filled. A missing package or null metaData
            // leaves both values null.
            ApplicationInfo info = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            resolvedPackage = info.metaData.getString("MAH_PACKAGE_NAME");
            resolvedFingerprint = info.metaData.getString("MAH_FINGER_PRINT");
        } catch (Exception ignored) {
        }
        this.metaPackageName = resolvedPackage;
        this.fingerprint = resolvedFingerprint;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setChannelIfAbsent(String channel) {
        if (TextUtils.isEmpty(channel)) {
            return;
        }
        // Only replaces an empty-string channel, so the first non-empty value wins; a null initial
        // channel stays null because it does not match the empty string.
        this.channel.compareAndSet("", channel);
    }

    public String getFingerprint() {
        return fingerprint;
    }

    public String getMetaPackageName() {
        return metaPackageName;
    }

    public final String resolveSubDir() {
        return usingFallbackDir ? fallbackSubDir : appKey;
    }

    public String getAppId() {
        if (!TextUtils.isEmpty(metaPackageName)) {
            return metaPackageName;
        }
        // Example: package "a.b" with channel "x" and no metadata package gives "a.bx".
        return packageName + channel.get();
    }

    public final File ensureDataDir() {
        File baseDir = context.getFilesDir();
        File primaryDir = new File(baseDir, "com.mah.sdk" + File.separator + appKey);
        // mkdirs returning false for a missing directory means creation failed, so the hashed form
        // of the key is tried next.
        if (!primaryDir.exists() && !primaryDir.mkdirs()) {
            String fallbackKey = HashUtils.hash(appKey);
            File fallbackDir = new File(baseDir, "com.mah.sdk" + File.separator + fallbackKey);
            if (!fallbackDir.exists() && !fallbackDir.mkdirs()) {
                // Both attempts failed: dataDir becomes null and the fallback flag and
                // sub-directory stay unchanged.
                return null;
            }
            usingFallbackDir = true;
            fallbackSubDir = fallbackKey;
            return fallbackDir;
        }
        return primaryDir;
    }

    public File getExternalDirFor(String dirType) {
        File baseDir = context.getExternalFilesDir(dirType);
        // Uses the same sub-directory name as the internal directory, so both paths follow the
        // fallback choice.
        return new File(baseDir, "com.mah.sdk" + File.separator + resolveSubDir());
    }

    public File getDataDir() {
        return dataDir;
    }
}
