/*
 * Runs reports end to end through CollectorFixture and checks what the collector received on each
 * channel. The cases are caught and uncaught crashes through CrashHandler and CrashReporter,
 * reports queued while the collector is down, and a recorded event. restore clears the
 * CrashReporter instance and puts back the default uncaught handler after each test, because both
 * are process-wide.
 */
package app.report2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.crash.CrashHandler;
import app.crash.CrashInfo;
import app.crash.CrashRecordStore;
import app.crash.CrashReporter;
import app.errors.EventLogManager;
import app.sdk.ReportClient;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stand_in.CollectorServer;
import stand_in.CollectorServer.Upload;

@RunWith(RobolectricTestRunner.class)
public class ReportPipelineTest {
    /**
     * Captured when the test instance is built, so restore can put back whatever handler was in
     * place.
     */
    private final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();

    @After
    public void restore() {
        CrashReporter.setInstance(null);
        Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
    }

    static List<String> contents(List<Upload> uploads) {
        List<String> result = new ArrayList<>();
        for (Upload upload : uploads) {
            result.add(upload.content);
        }
        return result;
    }

    @Test
    public void caughtCrashIsSentOncePerStack() throws Exception {
        ReportClient client = CollectorFixture.start();
        Context context = RuntimeEnvironment.getApplication();
        CrashReporter.setInstance(new CrashHandler(context, false, null, false, client));
        Exception e = new IllegalStateException("caught");
        CrashReporter.getInstance().report(e);
        // The same exception reported twice is sent once, and a different exception is sent too,
        // so three reports yield two uploads.
        CrashReporter.getInstance().report(e);
        CrashReporter.getInstance().report(new IllegalArgumentException("other"));

        List<Upload> uploads = CollectorFixture.await(ReportRequest.CRASH_CHANNEL, 3, 5);
        assertEquals(2, uploads.size());
        // Upload order is not fixed, so the crash for e is picked by its stack-trace prefix.
        Upload crash = uploads.get(contents(uploads).get(0).startsWith(CrashInfo.stackTraceOf(e)) ? 0 : 1);
        assertEquals(context.getPackageName(), crash.headers.get("packageName"));
        assertEquals(CollectorFixture.APP_VERSION, crash.headers.get("appVersion"));
        assertTrue(crash.content.startsWith(CrashInfo.stackTraceOf(e)));
    }

    @Test
    public void uncaughtCrashIsStoredThenFlushedAtMostFive() throws Exception {
        ReportClient client = CollectorFixture.start();
        Context context = RuntimeEnvironment.getApplication();
        List<Throwable> previous = new CopyOnWriteArrayList<>();
        // Becomes the previous default handler; the chained handler must still pass the crash on
        // to it.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> previous.add(e));
        crash.CrashHandler chain = crash.CrashHandler.getInstance();
        // Clears the chain's handling flag, which an earlier test may have left set.
        chain.handling = false;
        int listeners = chain.listeners.size();
        CrashHandler handler = new CrashHandler(context, true, null, false, client);
        CrashReporter.setInstance(handler);
        // The reporter's listener may be added later, so this polls for up to two seconds, in 20
        // ms steps, until the listener count changes.
        for (int i = 0; i < 100 && chain.listeners.size() == listeners; i++) {
            Thread.sleep(20);
        }
        chain.installHandler(); // an earlier test may have installed the chain already
        Thread thread = new Thread(() -> {
            // Even with this unserializable field, the crash reaches the previous handler and is
            // stored once.
            throw new IllegalStateException("uncaught") {
                final Object notSerializable = new Object(); // DeepCopy cannot copy this exception
            };
        });
        thread.start();
        thread.join(5000);
        assertEquals("uncaught", previous.get(0).getMessage());
        CrashRecordStore store = new CrashRecordStore(context);
        assertEquals(1, store.size());

        CrashReporter.getInstance().flush();
        assertTrue(CollectorFixture.await(ReportRequest.CRASH_CHANNEL, 1, 5).get(0).content.contains("uncaught"));
        assertEquals(0, store.size());

        // Seven more crashes are stored, but flush sends at most five. The collector's total goes
        // from 1 to 6, and the store still ends empty.
        for (int i = 0; i < 7; i++) {
            CrashHandler.handleThrowable(handler, new RuntimeException("stored " + i));
        }
        CrashReporter.getInstance().flush();
        assertEquals(6, CollectorFixture.await(ReportRequest.CRASH_CHANNEL, 7, 10).size());
        assertEquals(0, store.size());
    }

    static ReportRequest request(String content, int type) {
        // A client-channel request with the given content and priority, no extra headers and no
        // extension fields.
        return new ReportRequest(ReportRequest.CLIENT_CHANNEL, "client.gzip", new StringDataSource(content), type, "session") {
            @Override
            public Map<String, String> getHeaders() {
                return new HashMap<>();
            }

            @Override
            public void putExtension(JSONObject ex) {
            }
        };
    }

    @Test
    public void reportQueuedWhileCollectorIsDownIsSentLaterHighLowNormal() throws Exception {
        CollectorFixture.start();
        CollectorServer collector = CollectorFixture.collector;
        int port = collector.getPort();
        // Keeping the port lets the restarted collector answer at the URL already configured.
        collector.stop();
        Logger2 dispatcher = Logger2.getInstance();
        for (int type : new int[] {LogCache.PRIORITY_NORMAL, LogCache.PRIORITY_LOW, LogCache.PRIORITY_HIGH}) {
            dispatcher.enqueueLog(new ReportTask(request("priority " + type, type), null));
        }
        // Nothing arrives while the collector is down, and the three reports wait as files spread
        // over the three priority directories.
        assertEquals(0, CollectorFixture.await(ReportRequest.CLIENT_CHANNEL, 1, 3).size());
        assertEquals(Logger2.RETRY_STEP_MS, Logger2.retryDelayMs); // one attempt failed: backing off
        LogCache cache = dispatcher.cache;
        assertEquals(3, cache.highCacheDir.list().length + cache.lowCacheDir.list().length + cache.normalCacheDir.list().length);

        // After the restart the queue drains by priority: high (2), then low (1), then normal (0),
        // whatever order they were enqueued in.
        collector.start(port);
        List<Upload> uploads = CollectorFixture.await(ReportRequest.CLIENT_CHANNEL, 3, 30);
        assertEquals(List.of("priority 2", "priority 1", "priority 0"), contents(uploads));
    }

    @Test
    public void recordedEventReachesCollector() throws Exception {
        CollectorFixture.start();
        // The code and message come back as errorCode and message in the event's JSON.
        EventLogManager.getInstance().recordEvent(6, "server said no");
        Upload event = CollectorFixture.await(ReportRequest.EVENT_CHANNEL, 1, 5).get(0);
        JSONObject json = new JSONObject(event.content);
        assertEquals(6, json.getInt("errorCode"));
        assertEquals("server said no", json.getString("message"));
    }
}
