/*
 * Wraps the access log file in a debug-channel report and hands it to Logger2's queue. The upload
 * itself happens later on that queue, not inside upload.
 */
package app.report;

import app.logging.LogManager;
import app.report2.FileDataSource;
import app.report2.Logger2;
import app.report2.ReportRequest;
import app.report2.ReportTask;
import app.sdk.ReportClient;
import app.sdk.SdkService;

import java.io.File;

/**
 * Sends the access log (its last MAX_UPLOAD_BYTES, gzipped) as a debug upload.
 */
public class FileUploader {
    /**
     * 1024 * 1024 = 1,048,576 bytes.
     */
    public static final long MAX_UPLOAD_BYTES = 1024 * 1024;
    public static final String FILE_NAME = "access.gzip";
    public final SdkService config;
    public final ReportClient settings;

    public FileUploader(SdkService config, ReportClient settings) {
        this.config = config;
        this.settings = settings;
    }

    /**
     * A missing or empty access log sends nothing (the request builds no report).
     */
    public void upload(String sessionId) {
        // The path is read at call time, so the upload follows a log directory that has since
        // changed.
        File file = new File(LogManager.getInstance().getAccessLogPath());
        BaseReportTask task = new BaseReportTask(ReportRequest.ACCESS_DEBUG_CHANNEL, FILE_NAME,
                new FileDataSource(file, MAX_UPLOAD_BYTES, 0), sessionId, config.getContext(), settings);
        Logger2.getInstance().enqueueLog(new ReportTask(task, null));
    }
}
