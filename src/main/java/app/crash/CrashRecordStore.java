/*
 * Persists crash records as JSON strings in a private SharedPreferences file keyed by uuid. Writes
 * are synchronised on the store and committed synchronously. Saving an unhandled Java SDK crash
 * also sets the SDK crash mark in SdkPreferences.
 */
package app.crash;

import app.logging2.Logs;
import app.proxy.SdkPreferences;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 崩溃记录存储器，使用 SharedPreferences 持久化。
 */
public class CrashRecordStore {

    public static final String LOG_TAG = Logs.getTagFor("");
    public final Context context;

    public static final String PREFERENCES_NAME = "mahx_crash_preference";

    public CrashRecordStore(Context context) {
        this.context = context;
    }

    public void clearAll() {
        synchronized (this) {
            SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.clear();
            editor.commit();
        }
    }

    public void save(CrashRecord record) {
        synchronized (this) {
            SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = prefs.edit();
            editor.putString(record.uuid, record.toJsonString());
            // commit writes before returning, unlike apply, so the record is on disk if the
            // process dies right after a crash.
            editor.commit();
        }
        // Example: a crash from SDK code saved through saveThrowable sets the mark, while one from
        // report or from native text does not.
        if (record.isSdkCrash && !record.isNdk && !record.isHandled) {
            SdkPreferences.getInstance(context).setSdkCrashMark(true);
        }
    }

    public List<CrashRecord> loadAll() {
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        final List<CrashRecord> records = new ArrayList<>();
        Map<String, ?> all;
        synchronized (this) {
            all = prefs.getAll();
        }
        // Non-string values and entries that fail to parse are skipped but stay in the file.
        for (Object value : all.values()) {
            if (value instanceof String) {
                try {
                    CrashRecord record = CrashRecord.parse((String) value);
                    records.add(record);
                } catch (Exception ignored) {
                }
            }
        }
        return records;
    }

    public void remove(CrashRecord record) {
        synchronized (this) {
            SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = prefs.edit();
            editor.remove(record.uuid);
            editor.commit();
        }
    }

    public int size() {
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        // Counts every entry, including ones that loadAll would skip.
        return prefs.getAll().size();
    }
}
