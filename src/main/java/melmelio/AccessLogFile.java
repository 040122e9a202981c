/*
 * Keeps one cache file in an app-specific external storage directory, set up once on construction,
 * and lets callers read it whole, append text or empty it. If setup fails, initialized stays
 * false, so read returns null and write and clear do nothing.
 */
package melmelio;

import app.crypto.FileUtils;
import app.sdk.AppInfo;
import app.sdk.StorageDirectory;

import java.io.File;
import java.io.IOException;

public class AccessLogFile {

    public static final String dirName = "melmeLio";
    public static final String fileName = "ABNAccessLogCache.log";

    public File logFile;
    public boolean initialized = false;

    public AccessLogFile(AppInfo appInfo) {
        init(appInfo);
    }

    public final void init(AppInfo appInfo) {
        File rootDir = new StorageDirectory(appInfo, dirName).getExternalDir();
        if (rootDir == null) {
            return;
        }

        logFile = new File(rootDir, fileName);

        try {
            // createNewFile returns false for an existing file without throwing, so text left from
            // an earlier run stays and can still be read.
            logFile.createNewFile();
        } catch (IOException e) {
            return;
        }

        initialized = true;
    }

    public String read() {
        if (initialized) {
            try {
                return FileUtils.readString(logFile);
            } catch (IOException e) {
                return null;
            }
        }
        return null;
    }

    public void write(String content) {
        if (initialized) {
            FileUtils.appendText(logFile, content);
        }
    }

    public void clear() {
        if (initialized) {
            FileUtils.clearFile(logFile);
        }
    }
}
