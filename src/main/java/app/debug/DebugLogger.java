/*
 * Writes a plain-text snapshot of the device, SDK version, network and configuration flags to a
 * file, then later reads it back and queues it to Logger2 on the NDK debug channel.
 * recordDebugInfo must run before execute, since execute reads the file and quietly gives up on an
 * IOException, such as when the file is missing. The debug flag is checked only when sending, so
 * the file is written regardless.
 */
package app.debug;

import app.config.AppConfig;
import app.crypto.FileUtils;
import app.report.BaseReportTask;
import app.report2.Logger2;
import app.report2.ReportRequest;
import app.report2.ReportTask;
import app.report2.StringDataSource;
import app.sdk.ReportClient;
import app.sdk.SdkService;

import com.mah.sdk.DeviceInfo;
import com.mah.sdk.MahProxy;

import java.io.File;
import java.io.IOException;

/**
 * A snapshot of the device, SDK, network and configuration in the log directory's debug.log,
 * uploaded when the configuration has debug on.
 */
public class DebugLogger {
    public static final String FILE_NAME = "debug.log";

    public final SdkService service;
    public final ReportClient client;
    public final File file;

    public DebugLogger(SdkService service, ReportClient client, String dir) {
        this.service = service;
        this.client = client;
        this.file = new File(dir, FILE_NAME);
    }

    /**
     * Replaces the file's content with one "name=value" line per item.
     */
    public void recordDebugInfo() {
        AppConfig config = service.getAppConfig();
        String info = "platform=" + DeviceInfo.getPlatform()
                + "\nmodel=" + DeviceInfo.getModel()
                + "\nappVersion=" + DeviceInfo.getAppVersion(service.getContext())
                + "\nsdkVersion=" + MahProxy.getVersion()
                + "\nnetwork=" + service.getNetworkState().getName()
                + "\nenableSdk=" + config.enableSdk
                + "\ndebug=" + config.debug
                + "\naccesslogToUser=" + config.accesslogToUser
                + "\nenableIpDispatch=" + config.enableIpDispatch
                + "\nabnAccess=" + config.abnAccess
                + "\n";
        // clearFile creates the file; appendText writes only to an existing one.
        FileUtils.clearFile(file);
        FileUtils.appendText(file, info);
    }

    public void execute() {
        if (!service.getAppConfig().debug) {
            return;
        }
        String content;
        try {
            content = FileUtils.readString(file);
        } catch (IOException e) {
            return;
        }
        // The report is named after the file, uses the current session id and holds the content in
        // memory as a StringDataSource.
        BaseReportTask task = new BaseReportTask(ReportRequest.NDK_DEBUG_CHANNEL, FILE_NAME,
                new StringDataSource(content), client.getConfig().getSessionId(), service.getContext(), client);
        // Only queues the report with a null second argument; sending is left to Logger2.
        Logger2.getInstance().enqueueLog(new ReportTask(task, null));
    }
}
