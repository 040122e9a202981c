/*
 * Collects log lines broadcast by LogController and turns them into upload tasks. The constructor
 * registers the collector as a listener, onEvent appends each non-empty line to a concurrent list,
 * and upload moves everything collected so far into one newline-joined text that is queued with
 * Logger2 as a report task under the given session id. unregister removes the listener and ends
 * collection.
 */
package app.report;

import app.logging.dispatch.LogController;
import app.logging.dispatch.LogEvent;
import app.logging.dispatch.LogListener;
import app.report2.DataSource;
import app.report2.Logger2;
import app.report2.ReportTask;
import app.report2.StringDataSource;
import app.sdk.ReportClient;
import app.sdk.SdkService;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 访问日志收集器：管理日志收集和上传。
 */
public class LogCollector implements LogListener {
    /**
     * Written by onEvent and emptied by drainRecords, possibly on different threads; the
     * CopyOnWriteArrayList lets drainRecords copy a consistent snapshot while lines keep arriving.
     */
    public final CopyOnWriteArrayList<String> records;
    /**
     * Starts at 1 and grows by the number of drained records, for example from 1 to 4 after
     * draining 3 lines.
     */
    public int batchId;

    public final SdkService config;
    public final ReportClient settings;

    public LogCollector(SdkService config, ReportClient settings) {
        this.records = new CopyOnWriteArrayList<>();
        this.batchId = 1;
        this.config = config;
        this.settings = settings;
        LogController.getInstance().addListener(this);
    }

    public void upload(String sessionId) {
        ArrayList<String> drained = drainRecords();

        // Nothing is queued when no line arrived since the last drain.
        if (drained.isEmpty()) {
            return;
        }

        StringDataSource dataSource = new StringDataSource(joinLines(drained));
        MelmeLioTask task = new MelmeLioTask(
                dataSource,
                sessionId,
                config.getContext(),
                settings
        );
        // Both callbacks are empty, so the upload's outcome is not acted on here and drained
        // records are not put back on failure.
        Logger2.getInstance().enqueueLog(new ReportTask(task, new ReportTask.Callback(){
            @Override
            public void onSuccess() {
            }

            @Override
            public void onFailure() {
            }
        }));
    }

    public void unregister() {
        LogController.getInstance().removeListener(this);
    }

    /**
     * 将记录拼接为以换行分隔的文本。
     */
    public final String joinLines(ArrayList<String> lines) {
        StringBuilder builder = new StringBuilder();
        // Every line, including the last, is followed by '\n': a and b give a, newline, b,
        // newline.
        for (int i = 0; i < lines.size(); i++) {
            builder.append(lines.get(i));
            builder.append("\n");
        }
        return builder.toString();
    }

    /**
     * 转移收集到的记录，并更新批次ID。
     */
    public final ArrayList<String> drainRecords() {
        ArrayList<String> drained = new ArrayList<>(records);
        batchId += drained.size();
        // Only the copied records are removed; one added meanwhile stays for the next drain.
        records.subList(0, drained.size()).clear();
        return drained;
    }
    
    @Override
    public void onEvent(LogEvent logEvent) {
        if (logEvent != null && !TextUtils.isEmpty(logEvent.line)) {
            records.add(logEvent.line);
        }
    }

    public static class MelmeLioTask extends BaseReportTask {

        public MelmeLioTask(DataSource dataSource, String sessionId, Context context, ReportClient client) {
            // Fixed report name and gzip file name; the data, session, context and client come
            // from the caller.
            super("mah-access-debug", "abnormal_access.gzip", dataSource, sessionId, context, client);
        }
    }
}
