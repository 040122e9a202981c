/*
 * Samples access-log events delivered through onEvent and collects the kept lines in memory. When
 * a batch fills or the overall cap is reached, it joins them with newlines and queues them to
 * Logger2 as an access.log report on the client channel. The constructor points the ReportClient
 * at the policy's url. seen and kept are never reset, so they count over the uploader's whole
 * lifetime.
 */
package app.logging.dispatch;

import app.config.LogPolicy;
import app.report.BaseReportTask;
import app.report2.Logger2;
import app.report2.ReportRequest;
import app.report2.ReportTask;
import app.report2.StringDataSource;
import app.sdk.ReportClient;
import app.sdk.SdkService;

import java.util.ArrayList;
import java.util.List;

/**
 * The log policy's sink: keeps the first of every `base` access-log lines, sends them in batches
 * of `num` to the policy's report URL and stops once `totalNum` lines were kept (NONE: never).
 */
public class LogUploader implements LogListener {
    public static final String FILE_NAME = "access.log";

    public final LogPolicy policy;
    public final SdkService service;
    public final ReportClient client;
    public final List<String> batch = new ArrayList<>();
    public int seen;
    public int kept;

    public LogUploader(LogPolicy policy, SdkService service, ReportClient client) {
        this.policy = policy;
        this.service = service;
        this.client = client;
        client.applyUploadUrl(policy.url);
    }

    public boolean isSameConfig(LogPolicy other) {
        return policy.sameAs(other);
    }

    /**
     * Runs on the log reader's thread, one event at a time.
     */
    @Override
    public void onEvent(LogEvent event) {
        if (!policy.isUnlimited() && kept >= policy.batchSize) {
            return;
        }
        // With quota.limit 3, the lines at seen 0, 3 and 6 pass, that is every third line starting
        // with the first. A limit of 0 throws ArithmeticException.
        if (seen++ % policy.quota.limit != 0) {
            return;
        }
        batch.add(event.line);
        kept++;
        // With retries 10 and batchSize 25, sends happen at 10, 20 and 25 kept lines, the last one
        // a 5-line batch.
        if (batch.size() >= policy.retries || kept == policy.batchSize) {
            send();
        }
    }

    public final void send() {
        StringBuilder lines = new StringBuilder();
        for (String line : batch) {
            lines.append(line).append("\n");
        }
        batch.clear();
        BaseReportTask task = new BaseReportTask(ReportRequest.CLIENT_CHANNEL, FILE_NAME,
                new StringDataSource(lines.toString()), client.getConfig().getSessionId(), service.getContext(), client);
        Logger2.getInstance().enqueueLog(new ReportTask(task, null));
    }
}
