/*
 * Stores serialized ReportData as files in three priority directories and hands them back in high,
 * low, normal order. saveReport picks the directory from the report's type and writes one file per
 * report; findCachedFile returns one pending file for a caller to resend, without reading or
 * deleting it.
 */
package app.report2;

import app.crypto.FileUtils;
import app.crypto.IoUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 分级别缓存上报数据
 *
 */
public class LogCache {

    public static final String REPORT_DIR_NAME = "report";
    public static final String NORMAL_CACHE_DIR_NAME = "log_cache_normal";
    public static final String LOW_CACHE_DIR_NAME = "log_cache_low";
    public static final String HIGH_CACHE_DIR_NAME = "log_cache_high";

    /**
     * Values of ReportData.type that select the cache directory.
     */
    public static final int PRIORITY_NORMAL = 0;
    public static final int PRIORITY_LOW = 1;
    public static final int PRIORITY_HIGH = 2;

    public final File normalCacheDir;
    public final File lowCacheDir;
    public final File highCacheDir;

    public LogCache(File normalCacheDir, File lowCacheDir, File highCacheDir){
        this.normalCacheDir = normalCacheDir;
        this.lowCacheDir = lowCacheDir;
        this.highCacheDir = highCacheDir;
        checkDirs();
    }

    /**
     * 按high、low、normal的顺序找到一个缓存文件
     * @return cache log file, or null
     */
    public File findCachedFile(){
        // listFiles gives null for a missing or unreadable directory and lists in no set order, so
        // files[0] is any one file, not necessarily the oldest.
        File[] files = highCacheDir.listFiles();
        if(files != null && files.length > 0){
            return files[0];
        }

        files = lowCacheDir.listFiles();
        if(files != null && files.length > 0){
            return files[0];
        }

        files = normalCacheDir.listFiles();
        if(files != null && files.length > 0) {
            return files[0];
        }

        return null;
    }

    /**
     * Each call dereferences a directory, so a null directory makes the constructor throw
     * NullPointerException.
     */
    public final void checkDirs() {
        normalCacheDir.getAbsolutePath();
        lowCacheDir.getAbsolutePath();
        highCacheDir.getAbsolutePath();
    }

    /**
     * Overwrites any existing file; an IOException returns false.
     */
    public static boolean writeFile(File file, byte[] data){
        boolean success = false;
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(file);
            fileOutputStream.write(data);
            fileOutputStream.flush();
            success = true;
        } catch (IOException e) {
        } finally {
            IoUtils.closeQuietly(fileOutputStream);
        }
        return success;
    }

    /**
     * 保存为缓存文件
     */
    public boolean saveReport(ReportData reportData){
        // A null from serialization stops the save before any file is created.
        byte[] data = FileUtils.serialize(reportData);
        if(data == null) {
            return false;
        }

        File dir;
        switch (reportData.type){
            case PRIORITY_NORMAL:
                dir = normalCacheDir;
                break;
            case PRIORITY_LOW:
                dir = lowCacheDir;
                break;
            case PRIORITY_HIGH:
                dir = highCacheDir;
                break;
            // Unknown types fall back to the normal directory, so a type of 5 is cached as normal
            // priority.
            default:
                dir = normalCacheDir;
                break;
        }

        // The nanosecond part keeps two saves within the same millisecond in two files.
        String fileName = "cache_log_report_" + System.currentTimeMillis() + "_" + System.nanoTime() + ".log";
        File file = new File(dir, fileName);

        return writeFile(file, data);
    }
}
