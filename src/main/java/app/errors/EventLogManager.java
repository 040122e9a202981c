/*
 * Turns an error code and message into an EventRecord of type 1 with a fresh random logId and the
 * SDK version. It queues that record as a report on the event channel through the Logger2
 * singleton, using that singleton's client and context.
 */
package app.errors;

import app.report.BaseReportTask;
import app.report2.Logger2;
import app.report2.ReportRequest;
import app.report2.ReportTask;
import app.report2.StringDataSource;
import app.sdk.ReportClient;

import com.mah.sdk.MahProxy;

import java.util.UUID;

/**
 * Sends SDK events to the collector through Logger2, with its context and
 * ReportClient.
 */
public class EventLogManager {
    public static final String FILE_NAME = "event.gzip";
    public static final EventLogManager INSTANCE = new EventLogManager();

    public static EventLogManager getInstance() {
        return INSTANCE;
    }

    /**
     * Dropped while the dispatcher is not ready.
     */
    public void recordEvent(int code, String message) {
        Logger2 dispatcher = Logger2.getInstance();
        if (!dispatcher.isReady()) {
            return;
        }
        ReportClient client = dispatcher.client;
        // Each call gets a new random UUID, so two identical events still carry different logIds.
        EventRecord record = new EventRecord(1, code, UUID.randomUUID().toString(), MahProxy.getVersion(), message);
        BaseReportTask request = new BaseReportTask(ReportRequest.EVENT_CHANNEL, FILE_NAME,
                new StringDataSource(record.toJsonString()), client.getConfig().getSessionId(), dispatcher.context, client);
        dispatcher.enqueueLog(new ReportTask(request, null));
    }
}
