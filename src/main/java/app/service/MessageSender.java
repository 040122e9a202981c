/*
 * Wraps a text message in a DNS-channel report named dns.gzip and queues it with Logger2; the
 * session id is read from the client's config on each call.
 */
package app.service;

import app.report.BaseReportTask;
import app.report2.Logger2;
import app.report2.ReportRequest;
import app.report2.ReportTask;
import app.report2.StringDataSource;
import app.sdk.ReportClient;
import app.sdk.SdkService;

/**
 * Sends the domain check's lines to the collector on the DNS channel.
 */
public class MessageSender {
    public static final String FILE_NAME = "dns.gzip";
    public final SdkService service;
    public final ReportClient client;

    public MessageSender(SdkService service, ReportClient client) {
        this.service = service;
        this.client = client;
    }

    public void report(String message) {
        BaseReportTask request = new BaseReportTask(ReportRequest.DNS_CHANNEL, FILE_NAME,
                new StringDataSource(message), client.getConfig().getSessionId(), service.getContext(), client);
        Logger2.getInstance().enqueueLog(new ReportTask(request, null));
    }
}
