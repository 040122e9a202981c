/*
 * Keeps one process-wide ReportService in an atomic reference, forwards messages through its
 * MessageSender, and schedules a periodic task that checks the configured domains. getInstance
 * must run before the static report method sends anything, since until then messages are silently
 * dropped. schedule builds a ReportTask from the config and hands it to the TaskScheduler, and
 * cancelTask stops it.
 */
package app.service;

import app.config.DomainCheckConfig;
import app.logging2.Logs;
import app.schedule.PeriodicTask;
import app.schedule.ScheduledTask;
import app.schedule.TaskScheduler;
import app.sdk.ReportClient;
import app.sdk.SdkService;

import java.util.concurrent.atomic.AtomicReference;

public class ReportService {


    public static final String tag = Logs.getTagFor("");
    public static final AtomicReference<ReportService> instance = new AtomicReference<>(null);
    public ScheduledTask task;
    public final SdkService service;
    public final MessageSender sender;

    public ReportService(final SdkService service, final ReportClient client) {
        this.service = service;
        this.sender = new MessageSender(service, client);
    }

    public static ReportService getInstance(final SdkService service, final ReportClient client) {
        // compareAndSet keeps the first instance; later calls still construct a ReportService and
        // MessageSender but discard them, so their arguments have no effect.
        instance.compareAndSet(null, new ReportService(service, client));
        return instance.get();
    }

    /**
     * Nulling the field after cancelling makes repeated cancels do nothing and leaves room for a
     * later schedule call.
     */
    public void cancelTask() {

        if (task != null) {
            task.cancel();
            task = null;
        }
    }

    public final void send(final String message) {
        sender.report(message);
    }

    public static boolean isInitialized() {
        return instance.get() != null;
    }

    public void schedule(final DomainCheckConfig config) {

        // A null config or null domains schedules nothing and leaves any current task untouched.
        if (config == null)
            return;

        final String[] hosts = config.domains;

        if (hosts == null) return;

        // interval is taken as minutes: 5 gives 300,000 ms. The long literal keeps the
        // product in long arithmetic.
        final long intervalMillis = config.interval * 60_000L;

        // The field holds only the newest task, so cancelTask reaches only that one.
        task = TaskScheduler.getInstance().schedulePeriodic(
                new ReportTask(service, intervalMillis, hosts)
        );
    }

    public static void report(final String message) {
        if (isInitialized()) {
            instance.get().send(message);
        }

    }

    public static class ReportTask extends PeriodicTask {

        public final SdkService service;
        public final long intervalMillis;
        public final String[] hosts;

        public ReportTask(final SdkService service, final long intervalMillis,
                   String[] hosts) {
            this.service = service;
            this.intervalMillis = intervalMillis;
            this.hosts = hosts;
        }

        @Override
        public long getPeriod() {
            return intervalMillis;
        }

        @Override
        public void onTick() {
            // Every tick checks the same hosts array captured when the task was scheduled.
            service.checkDomains(hosts);
        }

        /**
         * No initial delay is requested before the first tick.
         */
        @Override
        public long getDelay() {
            return 0L;
        }
    }

}
