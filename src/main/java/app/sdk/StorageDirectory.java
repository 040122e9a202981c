/*
 * Resolves a named sub-directory inside the app's internal data dir or its external files area,
 * creating it on demand and returning null when the base is unavailable or the folder cannot be
 * made.
 */
package app.sdk;

import android.os.Environment;

import java.io.File;

public class StorageDirectory implements StorageLocation {
    public final AppInfo appInfo;
    public final String subDir;

    public StorageDirectory(AppInfo appInfo, String subDir) {
        this.appInfo = appInfo;
        this.subDir = subDir;
    }

    @Override
    public File getInternalDir() {
        File dataDir = appInfo.getDataDir();
        // A null dataDir, left when ensureDataDir failed, passes through as null.
        File target = dataDir != null ? new File(dataDir, subDir) : dataDir;
        return ensureDir(target);
    }

    @Override
    public File getExternalDir() {
        // The external path is only built when storage reports the mounted state; otherwise the
        // result is null.
        File base = isExternalMounted() ? appInfo.getExternalDirFor(null) : null;
        File target = base != null ? new File(base, subDir) : base;
        return ensureDir(target);
    }

    public final boolean isExternalMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    public final File ensureDir(File target) {
        if (target == null) {
            return null;
        }
        if (!target.exists() && !target.mkdirs()) {
            return null;
        }
        return target;
    }
}
