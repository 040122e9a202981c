/*
 * Decides whether access-log reporting runs and, when it does, uploads collected logs after a
 * 20-minute delay. The constructor reads the enabled and debug flags, activates only when
 * reporting is disabled and debug is on, creates a LogCollector and FileUploader when active and
 * saves the session id in the session store. scheduleUpload arms at most one delayed uploadPending
 * at a time through the running flag, and the store's abnormal-log mark is true while an upload is
 * pending. stop deactivates so later scheduleUpload calls return without scheduling.
 */
package app.report;

import app.logging2.Logs;
import app.schedule.TaskScheduler;
import app.sdk.ReportClient;
import app.sdk.SdkService;

import java.util.concurrent.atomic.AtomicBoolean;

public class UploadScheduler {
    // 访问日志上报间隔: 20分钟
    public static final int UPLOAD_INTERVAL_MS = 20 * 60 * 1000;
    public static final String TAG = Logs.getTagFor("");

    public FileUploader fileUploader;
    public LogCollector collector;

    // 运行状态控制
    public final AtomicBoolean running = new AtomicBoolean(false);
    public final AtomicBoolean active;
    public final boolean enabled;      // SDK是否可上报
    public final boolean debug;        // SDK是否调试模式
    public final String sessionId;     // 从日志开始收集就保持同一个

    public final SdkService config;
    public final ReportClient settings;

    public UploadScheduler(SdkService config, ReportClient settings) {
        this.config = config;
        this.settings = settings;

        enabled = config.getAppConfig().isEnabled();
        debug = config.getAppConfig().debug;
        // Must follow the assignments of enabled and debug, since canUpload reads them.
        active = new AtomicBoolean(canUpload());
        // Kept for the whole life of this instance and passed to every upload.
        sessionId = String.valueOf(System.currentTimeMillis());

        // Needs active set first; when inactive, collector and fileUploader stay null.
        createUploaders();
        saveSession(sessionId);
    }

    public final boolean canUpload() {
        // Only enabled=false with debug=true yields true.
        return !enabled && debug;
    }

    public final boolean isActive() {
        return active.get();
    }
    
    /**
     * 延迟安排一次上报任务（延迟=UPLOAD_INTERVAL_MS）。
     */
    public void scheduleUpload() {
        if (!isActive()) {
            // 未激活时不安排上报
            return;
        }
        if (running.compareAndSet(false, true)) {
            // Marked before the delay so the store shows an upload is pending; uploadPending
            // clears it.
            config.getSessionStore().setReportAbnormalLogMark(true);
            int interval = getUploadIntervalMs();
            TaskScheduler.getInstance().scheduleDelayed(this::uploadPending, interval);
        }
    }

    /**
     * 激活时创建日志收集器和上传器。
     */
    public final void createUploaders() {
        if (!isActive()) {
            return;
        }
        collector = new LogCollector(config, settings);
        fileUploader = new FileUploader(config, settings);
    }

    /**
     * 上传待发送的访问日志。
     */
    public final void uploadPending() {
        collector.upload(sessionId);
        fileUploader.upload(sessionId);
        config.getSessionStore().setReportAbnormalLogMark(false);
        // Reset last, so a new upload can only be scheduled after both upload calls have returned.
        running.set(false);
    }

    /**
     * 停止上传任务。
     */
    public void stop() {
        if (isActive()) {
            collector.unregister();
            // Later scheduleUpload calls return early; nothing here sets active back to true.
            active.set(false);
        }
    }

    public final void saveSession(String sessionId) {
        config.getSessionStore().setReportAbnormalLogMark(false);
        config.getSessionStore().setReportAbnormalLogTime(sessionId);
    }

    /**
     * 访问日志上报间隔
     */
    public final int getUploadIntervalMs() {
        return UPLOAD_INTERVAL_MS;
    }
}
