/*
 * Filters incoming log lines and uploads the kept ones in batches of threshold lines until limit
 * lines have been sent in total. Events, config updates, flush requests and the start step are
 * posted to one worker handler, so the batching state changes on that thread. Each kept line is
 * also appended to a cache file that is emptied after every batch, and on start whatever the file
 * still holds is uploaded. The listener is registered only in start.
 */
package melmelio;

import melmelio.InitResult.Filter;

import app.logging.dispatch.LogController;
import app.logging.dispatch.LogEvent;
import app.logging.dispatch.LogListener;
import app.logging2.Logs;
import app.proxy.WorkerThread;
import app.sdk.ReportClient;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class MelmeLioLogger implements LogListener {

    public static final int MSG_ADD = 0;
    public static final int MSG_UPDATE_CONFIG = 1;
    public static final int MSG_FLUSH = 2;
    public static final int MSG_START = 3;

    public static final String TAG = Logs.getTagFor("");

    public Handler handler;
    public MelmeLioUploader uploader;
    public AccessLogFile cache;
    /**
     * -1 turns off the cap in addCount, and isWithinLimit treats any negative value as no cap.
     */
    public int limit = -1;
    /**
     * Batch size: appendLog flushes once pendingCount reaches it, and addCount may lower it to the
     * remaining allowance so the last batch ends exactly at limit.
     */
    public int threshold = 0;
    /**
     * Lines sent so far. parseConfig never resets it, so a new limit is measured against lines
     * already sent.
     */
    public int total = 0;
    public final Map<String, Filter> filters = new HashMap<>();
    public final StringBuilder buffer = new StringBuilder();
    public int pendingCount = 0;
    public boolean enabled = true;
    public String config = "";
    public final AtomicBoolean started = new AtomicBoolean(false);

    public static MelmeLioLogger getInstance() {
        return Singleton.getInstance();
    }

    /**
     * Only the first call sets things up. Later calls are ignored even if the config differs; use
     * postConfig to change it.
     */
    public void start(String config, Context context, ReportClient client) {
        if (!started.compareAndSet(false, true)) {
            return;
        }
        handler = new WorkerThread("MelmeLioLog-Dispatcher", new MessageCallback()).handler;
        uploader = new MelmeLioUploader(context, client);
        cache = new AccessLogFile(client.getAppInfo());
        // The first config is applied on the calling thread before the listener is added and
        // MSG_START is posted, so the parsed filters and limits are in place when events arrive.
        updateConfig(config);
        LogController.getInstance().addListener(this);
        handler.sendEmptyMessage(MSG_START);
    }

    public void requestFlush() {
        if (!isStarted()) {
            return;
        }
        handler.obtainMessage(MSG_FLUSH).sendToTarget();
    }

    public void postConfig(String config) {
        if (!isStarted()) {
            return;
        }
        handler.obtainMessage(MSG_UPDATE_CONFIG, config).sendToTarget();
    }

    @Override
    public void onEvent(LogEvent event) {
        // Only the raw line is queued here; filtering and buffering happen later on the worker
        // thread.
        Message message = handler.obtainMessage(MSG_ADD);
        message.obj = event.line;
        handler.sendMessage(message);
    }

    public final boolean isStarted() {
        return started.get();
    }

    public final void writeCache(String message) {
        cache.write(message);
    }

    public final void clearCache() {
        cache.clear();
    }

    // true while reporting is allowed: a non-zero threshold and either no limit or a total still below it
    public static boolean isWithinLimit(int threshold, int total, int limit) {
        if (threshold == 0) {
            return false;
        }
        return limit < 0 || limit > total;
    }

    /**
     * Each line goes both to the buffer and to the cache file, so lines not yet sent are still on
     * disk for uploadCache at the next start.
     */
    public final void appendLog(String line) {
        pendingCount++;
        buffer.append(line).append("\n");
        writeCache(line + "\n");
        if (pendingCount >= threshold) {
            flushBuffer();
        }
    }

    /**
     * The buffer text is taken before resetBuffer empties it, and the cache file is cleared along
     * with it, so the file holds only lines not yet handed to the uploader.
     */
    public final void flushBuffer() {
        uploader.sendReport(buffer.toString(), false);
        addCount(pendingCount);
        resetBuffer();
    }

    /**
     * For example, with limit 100 and threshold 30, after three batches total is 90, so remaining
     * 10 lowers threshold to 10, and the next batch brings total to 100, which disables logging.
     */
    public final void addCount(int count) {
        total += count;
        if (limit == -1) {
            return;
        }
        int remaining = limit - total;
        if (remaining <= 0) {
            enabled = false;
        } else if (remaining < threshold) {
            threshold = remaining;
        }
    }

    public final void resetBuffer() {
        pendingCount = 0;
        buffer.delete(0, buffer.length());
        clearCache();
    }

    /**
     * Lines are tab-separated fields. A global filter match drops the line, and otherwise it is
     * kept if any filter matches, so an empty filter map keeps nothing. Any exception while
     * splitting or matching keeps the line.
     */
    public static boolean matchesFilters(String content, Map<String, Filter> filters) {
        try {
            String[] parts = content.split("\t");
            if (matchesGlobalFilter(parts)) {
                return false;
            }
            for (Map.Entry<String, Filter> entry : filters.entrySet()) {
                if (entry.getValue().matches(parts)) {
                    return true;
                }
            }
            return false;
        } catch (Exception ignore) {
        }
        return true;
    }

    public static boolean matchesGlobalFilter(String[] parts) {
        for (Map.Entry<String, Filter> entry : InitResult.globalFilters.entrySet()) {
            if (entry.getValue().matches(parts)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Works on a copy, so removing skipped keys leaves InitResult.defaultFilters unchanged, and
     * keys that are not present are ignored.
     */
    public static Map<String, Filter> buildFilters(String[] skip) {
        Map<String, Filter> result = new HashMap<>(InitResult.defaultFilters);
        if (skip == null || skip.length <= 0) {
            return result;
        }
        for (String key : skip) {
            result.remove(key);
        }
        return result;
    }

    public final void uploadCache() {
        String cached = cache.read();
        if (TextUtils.isEmpty(cached)) {
            return;
        }
        // Passing true sends cached lines under the previous run's session id, while live batches
        // use the current one.
        uploader.sendReport(cached, true);
        clearCache();
    }

    public final void updateConfig(String config) {
        if (this.config.equals(config)) {
            return;
        }
        this.config = config;
        parseConfig(config);
    }

    // config format: "threshold/limit[/skippedFilter1,skippedFilter2,...]"
    public final void parseConfig(String config) {
        String[] values = config.split("/");
        // Both numbers are required, and a config without a slash or with non-numeric parts throws
        // here.
        threshold = Integer.parseInt(values[0]);
        limit = Integer.parseInt(values[1]);
        // For example, "10/100/a,b" skips a and b, while "10/100" or "10/100/" gives null and
        // keeps every default filter, since split drops trailing empty strings.
        String[] skip = values.length > 2 && !TextUtils.isEmpty(values[2]) ? values[2].split(",") : null;
        // Recomputed against the running total, so a limit at or below total disables logging and
        // a raised limit can turn it back on.
        enabled = isWithinLimit(threshold, total, limit);
        filters.clear();
        filters.putAll(buildFilters(skip));
    }

    public static class Singleton {
        public static final MelmeLioLogger INSTANCE = new MelmeLioLogger();

        public static MelmeLioLogger getInstance() {
            return INSTANCE;
        }
    }

    public final void filterLog(String content) {
        // While disabled, lines are dropped before filtering and never reach the buffer or the
        // cache file.
        if (!enabled) {
            return;
        }
        if (matchesFilters(content, filters)) {
            appendLog(content);
        }
    }

    public class MessageCallback implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_ADD: {
                    filterLog((String) msg.obj);
                    break;
                }
                case MSG_UPDATE_CONFIG: {
                    updateConfig((String) msg.obj);
                    break;
                }
                case MSG_FLUSH: {
                    // Nothing is sent once the limit has disabled logging, and an empty buffer
                    // produces no report.
                    if (enabled && pendingCount > 0) {
                        flushBuffer();
                    }
                    break;
                }
                case MSG_START: {
                    uploadCache();
                    break;
                }
                default:
                    break;
            }
            return true;
        }
    }
}
