/*
 * Pairs a report request with the callback told of its outcome; each getReport call rebuilds the
 * ReportData, reading the data source again.
 */
package app.report2;

public class ReportTask {
    public final ReportRequest request;
    public final Callback callback;

    public ReportTask(ReportRequest request, Callback callback) {
        this.request = request;
        this.callback = callback;
    }

    public Callback getCallback() {
        return callback;
    }

    public ReportData getReport(){
        return request.buildReport();
    }

    public interface Callback {
        void onSuccess();
        void onFailure();
    }
}
