/*
 * Queues report tasks onto one worker-thread handler, saves each one into a three-directory disk
 * cache, and uploads cached files one at a time with growing retry delays. init must run first and
 * only once; it posts a setup task that builds the cache and sets ready, and enqueueLog drops
 * tasks until then. MSG_ENQUEUE messages save a report, notify its callback and start a flush if
 * none is pending. MSG_FLUSH messages check the handshake address and network, upload the next
 * file and reschedule using the shared static retryDelayMs.
 */
package app.report2;

import app.crypto.FileUtils;
import app.crypto.IoUtils;
import app.logging2.Logs;
import app.network.NetworkState;
import app.proxy.WorkerThread;
import app.sdk.AddressType;
import app.sdk.AppInfo;
import app.sdk.ReportClient;
import app.sdk.StorageDirectory;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.mah.sdk.SdkUtils;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

public class Logger2 {
    public static final String TAG = "MahLogReport-Dispatcher";
    public static final int MAX_RETRY_DELAY_MS = 60000;
    /**
     * Shared delay before the next MSG_FLUSH, replaced with nextDelay results after failed checks
     * and uploads.
     */
    public static int retryDelayMs = 1000;
    public static final int RETRY_STEP_MS = 10000;
    public static final int INITIAL_DELAY_MS = 1000;
    public static final int MSG_FLUSH = 0;
    public static final int MSG_ENQUEUE = 1;
    public static final String logTag = Logs.getTagFor("");
    public LogCache cache;
    public final Handler handler;
    public Context context;
    public ReportClient client;
    public final AtomicBoolean initialized = new AtomicBoolean(false);
    public final AtomicBoolean ready = new AtomicBoolean(false);
    public Uploader uploader;

    public class MessageCallback implements Handler.Callback {
        public MessageCallback() {
        }

        @Override
        public boolean handleMessage(Message msg) {
            int what = msg.what;
            if (what == MSG_FLUSH) {
                Logger2.this.uploadNextFile();
            } else if (what == MSG_ENQUEUE) {
                // The cast relies on enqueueLog being the only sender of MSG_ENQUEUE, always with
                // a ReportTask in obj.
                handleLog((ReportTask) msg.obj);
            }
            return true;
        }
    }

    public static class SingletonHolder {
        public static final Logger2 INSTANCE = new Logger2();

        public static Logger2 get() {
            return INSTANCE;
        }
    }

    public Logger2() {
        // Every message runs on this worker's handler, so cache writes and uploads never overlap.
        this.handler = new WorkerThread(TAG, new MessageCallback()).getHandler();
    }

    public static Logger2 getInstance() {
        return SingletonHolder.get();
    }

    public void init(Context context, ReportClient client) {
        // compareAndSet lets only the first call set context, client and uploader; later calls do
        // nothing.
        if (this.initialized.compareAndSet(false, true)) {
            this.context = IoUtils.applicationContext(context);
            this.client = client;
            this.uploader = new Uploader(client, context);
            scheduleStart();
        }
    }

    public final void scheduleStart() {
        // Posted at the front so setup runs before any queued message; if a directory is missing,
        // ready stays false and no flush is ever scheduled.
        this.handler.postAtFrontOfQueue(() -> {
            if (initCacheDirs(Logger2.this.client.getAppInfo())) {
                Logger2.this.ready.set(true);
                Logger2.this.scheduleNextCheck();
            }
        });
    }

    public final boolean initCacheDirs(AppInfo appInfo) {
        File lowDir = cacheDir(appInfo, "log_cache_low");
        File normalDir = cacheDir(appInfo, "log_cache_normal");
        File highDir = cacheDir(appInfo, "log_cache_high");
        if (lowDir == null || normalDir == null || highDir == null) {
            return false;
        }
        this.cache = new LogCache(normalDir, lowDir, highDir);
        return true;
    }

    public final boolean isReady() {
        return this.initialized.get() && this.ready.get();
    }

    public static File cacheDir(AppInfo appInfo, String subDir) {
        return new StorageDirectory(appInfo, "report" + File.separator + subDir).getExternalDir();
    }

    public final void uploadNextFile() {
        // With no valid handshake address or no network, the delay grows and the check repeats.
        // With an empty cache nothing is rescheduled until handleLog caches a new report.
        if (!SdkUtils.isValidAddress(this.client.getProxyProvider().resolve(AddressType.ADDRESS_TYPE_PROXY_HANDSHAKE))) {
            retryDelayMs = nextDelay(false, retryDelayMs);
            scheduleNextCheck();
        } else if (NetworkState.getCurrentState(this.context).hasNetwork()) {
            File file = this.cache.findCachedFile();
            if (file != null) {
                uploadFile(file);
            }
        } else {
            retryDelayMs = nextDelay(false, retryDelayMs);
            scheduleNextCheck();
        }
    }

    public final void uploadFile(File file) {
        byte[] data = FileUtils.readBytes(file);
        Object deserialized = FileUtils.deserialize(data);
        // An unreadable file is deleted so it cannot be picked again on every check.
        if (deserialized == null) {
            FileUtils.deleteRecursively(file);
            scheduleNextCheck();
            return;
        }
        handleUploadResult(this.uploader.upload((ReportData) deserialized), file);
        scheduleNextCheck();
    }

    public final void handleUploadResult(int statusCode, File file) {
        // -1 keeps the file and grows the delay; any other non-200 status deletes the file with
        // the delay unchanged; 200 resets the delay and deletes it.
        if (statusCode != -1) {
            if (statusCode != 200) {
                FileUtils.deleteRecursively(file);
            } else {
                retryDelayMs = nextDelay(true, retryDelayMs);
                FileUtils.deleteRecursively(file);
            }
        } else {
            retryDelayMs = nextDelay(false, retryDelayMs);
        }
    }

    public static int identity(int value) {
        return value;
    }

    // Success resets to the initial delay; failures grow it in 10 s steps, capped at 60 s.
    public static int nextDelay(boolean success, int currentDelay) {
        if (success) {
            return INITIAL_DELAY_MS;
        }
        // The initial 1000 is treated as 0, so failures go 1000, 10000, 20000 up to 60000; from
        // 60000 the sum 70000 exceeds the cap and 60000 is returned.
        if (currentDelay == INITIAL_DELAY_MS) {
            currentDelay = 0;
        }
        int newDelay = currentDelay + RETRY_STEP_MS;
        if (newDelay > MAX_RETRY_DELAY_MS) {
            return currentDelay;
        }
        return newDelay;
    }

    public final void scheduleNextCheck() {
        this.handler.sendEmptyMessageDelayed(MSG_FLUSH, retryDelayMs);
    }

    public void enqueueLog(ReportTask task) {
        // Tasks arriving before setup finishes, or null tasks, are dropped without any callback.
        if (isReady() && task != null) {
            Message message = this.handler.obtainMessage(MSG_ENQUEUE);
            message.obj = task;
            // Front of queue, so new reports are cached ahead of pending flush checks.
            this.handler.sendMessageAtFrontOfQueue(message);
        }
    }

    public final void handleLog(ReportTask task) {
        boolean cached = false;
        ReportData data = task.getReport();
        if (data != null) {
            // A task with no report is reported to its callback as a failure.
            cached = this.cache.saveReport(data);
        }
        notifyResult(task, cached);
        scheduleIfIdle(cached);
    }

    public final void scheduleIfIdle(boolean cached) {
        // Starts a flush only if none is queued, restarting the upload loop that stops when the
        // cache is empty.
        if (cached && !this.handler.hasMessages(MSG_FLUSH)) {
            scheduleNextCheck();
        }
    }

    public final void notifyResult(ReportTask task, boolean success) {
        ReportTask.Callback callback = task.getCallback();
        // Tasks without a callback get no notification.
        if (callback == null) {
            return;
        }
        if (success) {
            callback.onSuccess();
        } else {
            callback.onFailure();
        }
    }
}
