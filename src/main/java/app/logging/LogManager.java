/*
 * Starts the SDK's logging once and then steers it. start stores the config and client, resolves a
 * log directory through SdkStorage, runs the debug task there, builds the upload scheduler,
 * flushes crash reports and starts MelmeLioLogger, in that order because the debug task needs the
 * directory and flushWriter needs the scheduler. After start, public methods turn the directory
 * into access.log and debug.log paths for LogController, and they swap the LogUploader sink when
 * the log policy changes. Before start, the paths are empty strings and the other calls return
 * without effect.
 */
package app.logging;

import melmelio.MelmeLioLogger;
import android.text.TextUtils;
import app.config.ConfigValidator;
import app.config.LogPolicy;
import app.crash.CrashReporter;
import app.debug.DebugLogger;
import app.logging.dispatch.LogController;
import app.logging.dispatch.LogUploader;
import app.logging2.Logs;
import app.report.UploadScheduler;
import app.sdk.ReportClient;
import app.sdk.SdkService;
import com.mah.sdk.SdkStorage;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class LogManager {
    static final int LEVEL_ERROR = 1;
    static final int LEVEL_WARN = 2;
    static final int LEVEL_INFO = 3;
    private static final int MIN_LOG_SIZE = 1024 * 1024;
    private static final long MAX_LOG_SIZE = 10 * 1024 * 1024L;
    private static final String DEFAULT_TAG = Logs.getTagFor("");
    private static final int LEVEL_NONE = 0;
    /**
     * Set once by start through compareAndSet, and every public action checks it first.
     */
    private final AtomicBoolean started;
    /**
     * Holds the last non-empty directory name from SdkStorage; a failed lookup leaves the previous
     * value in place.
     */
    private final AtomicReference<String> logDirectory;
    private SdkService config;
    private ReportClient client;
    private UploadScheduler uploadScheduler;
    /**
     * The listener currently registered with LogController, or null while the policy has no valid
     * pattern set.
     */
    private LogUploader sink;

    private LogManager() {
        this.started = new AtomicBoolean(false);
        this.logDirectory = new AtomicReference<>();
    }

    public static LogManager getInstance() {
        return InstanceHolder.getInstance();
    }

    public boolean isEnabled() {
        return started.get();
    }

    /**
     * Only the first call takes effect. Later calls return at once and keep the first config and
     * client.
     */
    public void start(SdkService config, ReportClient client) {
        if (!this.started.compareAndSet(false, true)) {
            return;
        }

        this.config = config;
        this.client = client;

        // Loaded first so runInitialTask can see the directory; if the lookup gives an empty name,
        // the debug task is skipped.
        loadLogDirectory(config.getAppConfig().isUploadEnabled());
        runInitialTask();
        initUploadScheduler();
        flushCrashReports();
        registerUploader();
    }

    public String getAccessLogPath() {
        return isEnabled() ? String.format(Locale.US, "%s/access.log", this.logDirectory.get()) : "";
    }

    public String getDebugLogPath() {
        return isEnabled() ? String.format(Locale.US, "%s/debug.log", this.logDirectory.get()) : "";
    }

    private void initUploadScheduler() {
        this.uploadScheduler = new UploadScheduler(this.config, this.client);
    }

    private void registerUploader() {
        MelmeLioLogger.getInstance().start(this.config.getAppConfig().abnAccess, this.config.getContext(), this.client);
    }

    private void runInitialTask() {
        if (!TextUtils.isEmpty(this.logDirectory.get())) {
            DebugLogger debugLogger = new DebugLogger(this.config, this.client, this.logDirectory.get());
            debugLogger.recordDebugInfo();
            debugLogger.execute();
        }
    }

    public void flushLogs() {
        if (isEnabled()) {
            // openLogger does nothing while a queue already exists, so this call only starts the
            // current queue, whatever its path.
            LogController.getInstance().openLogger(getAccessLogPath());
            LogController.getInstance().startLogger();
        }
    }

    public void uploadLogs() {
        if (isEnabled()) {
            MelmeLioLogger.getInstance().requestFlush();
        }
    }

    public void flushWriter() {
        if (isEnabled()) {
            uploadScheduler.scheduleUpload();
        }
    }

    private void flushCrashReports() {
        CrashReporter.getInstance().flush();

    }

    private void postAbnormalLogSettings() {
        MelmeLioLogger.getInstance().postConfig(this.config.getAppConfig().abnAccess);
    }

    public void updateSink() {
        if (!isEnabled()) {
            return;
        }
        try {
            LogController logger = LogController.getInstance();

            LogUploader oldSink = null;
            LogPolicy policy = this.config.getAppConfig().policy;
            // Three cases change the sink: no valid pattern set drops it, a valid policy with no
            // sink creates one, and a policy the sink doesn't match replaces it. A sink that
            // matches is kept as it is.
            if (!ConfigValidator.isValidPatternSet(policy)) {
                if (sink != null) {
                    oldSink = sink;
                    sink = null;
                }
            } else if (sink == null) {
                logger.addListener(sink = new LogUploader(policy, config, client));
            } else if (!sink.isSameConfig(policy)) {
                oldSink = sink;
                logger.addListener(sink = new LogUploader(policy, config, client));
            }

            // The replacement is already added when the old sink is removed here, so removal
            // covers both the dropped and the replaced case.
            if (oldSink != null) {
                logger.removeListener(oldSink);
            }
        } catch (Throwable e) {
            // Any failure, including one from building the uploader, goes to CrashReporter instead
            // of reaching the caller.
            CrashReporter.getInstance().report(e);
        }
    }

    private void refreshUploadScheduler() {
        if (this.config.getAppConfig().isUploadEnabled()) {
            this.uploadScheduler.stop();
        }
    }

    private void updateLogDirectory() {
        String name = this.logDirectory.get();
        boolean uploadEnabled = this.config.getAppConfig().isUploadEnabled();
        // SdkStorage is told only when the lookup succeeds and returns a different name; old "a"
        // and new "b" notifies, while an empty lookup keeps "a" and notifies nothing.
        if (loadLogDirectory(uploadEnabled) && !this.logDirectory.get().equals(name)) {
            SdkStorage.onLogDirectoryChanged(this.logDirectory.get());
        }
    }

    /**
     * The directory is refreshed before the scheduler and settings, so they see the current name.
     */
    public void refreshAll() {
        if (isEnabled()) {
            updateLogDirectory();
            refreshUploadScheduler();
            postAbnormalLogSettings();
        }
    }

    /**
     * Returns false and leaves logDirectory unchanged when SdkStorage gives an empty or null name.
     */
    private boolean loadLogDirectory(boolean uploadEnabled) {
        String name = SdkStorage.getLogDirectory(config.getContext(), uploadEnabled);
        if (TextUtils.isEmpty(name)) {
            return false;
        }
        logDirectory.set(name);
        return true;
    }

    public void sendAccessLog() {
        if (!isEnabled()) {
            return;
        }
        String path = getAccessLogPath();
        LogController logger = LogController.getInstance();
        // Reopen the watcher when none is open or it watches another path.
        if (logger.isDifferentPath(path)) {
            // Closing must come first because openLogger ignores the call while a queue exists.
            logger.closeLogger();
            logger.openLogger(path);
            logger.startLogger();
        }
    }

    /**
     * Lazy holder: the instance is built on the first getInstance call, and the JVM's class
     * initialization makes that thread-safe.
     */
    private static class InstanceHolder {
        private static final LogManager INSTANCE = new LogManager();

        static LogManager getInstance() {
            return INSTANCE;
        }
    }
}
