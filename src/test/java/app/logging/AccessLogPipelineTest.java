/*
 * Runs the access-log path end to end: requests go through the local proxy to an HTTP target, the
 * proxy writes one line per request to access.log and to LogController listeners, and LogManager
 * uploads abnormal lines, sampled lines and debug data to collector servers on separate channels.
 * Configuration is read through a dynamic SdkService whose config field the test swaps before each
 * updateSink call, and a policy change takes effect on that call. Upload waits advance
 * Robolectric's clock because the dispatcher's delays run on it, while await polls real time for
 * the proxy's own threads.
 */
package app.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.config.AppConfig;
import app.config.AppConfigParser;
import app.logging.dispatch.LogController;
import app.network.NetworkState;
import app.proxy.SdkPreferences;
import app.report2.CollectorFixture;
import app.report2.ReportRequest;
import app.schedule.TaskScheduler;
import app.sdk.ReportClient;
import app.sdk.SdkService;

import android.content.Context;

import com.mah.ndk.MahxServer;
import com.mah.sdk.MahProxy;
import com.mah.sdk.SdkStorage;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.RunnableScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import melmelio.AccessLogFile;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import stand_in.CollectorServer;

/**
 * LogManager, LogController, MelmeLioLogger and the report dispatcher are process singletons (the
 * build gives each test class its own JVM), so the whole pipeline is one test.
 */
@RunWith(RobolectricTestRunner.class)
public class AccessLogPipelineTest {
    static final String ABNORMAL = ReportRequest.ABNORMAL_NDK_CHANNEL;
    /**
     * volatile because the SdkService handler reads it from other threads while the test replaces
     * it.
     */
    volatile AppConfig config;
    /**
     * Copy-on-write because the listener appends from proxy threads while find and size read it on
     * the test thread.
     */
    final List<String> lines = new CopyOnWriteArrayList<>();

    @Test
    public void accessLogPipeline() throws Exception {
        ReportClient client = CollectorFixture.start();
        CollectorServer collector = CollectorFixture.collector;
        // A second collector lets a changed reportUrl be told apart from the first.
        CollectorServer other = new CollectorServer();
        other.start(0);
        HttpServer target = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        target.createContext("/", exchange -> {
            // Only the path /ok answers 200; any other path, /missing included, gets 404 with no
            // body.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/ok") ? 200 : 404, -1);
            exchange.close();
        });
        target.start();
        String ok = "http://127.0.0.1:" + target.getAddress().getPort() + "/ok";
        String missing = "http://127.0.0.1:" + target.getAddress().getPort() + "/missing";
        int closedPort;
        // Binding port 0 and closing it at once yields a port with no listener, so a request there
        // makes the proxy answer 502.
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        Context context = RuntimeEnvironment.getApplication();
        // Left by the previous run's abnormal-access logger.
        new AccessLogFile(client.getAppInfo()).write("cached line\n");

        // policy(collector, 2, 4, 2): batches of 2 lines, at most 4 lines in all, one line in 2
        // kept.
        config = parse("{debug:true, abnAccess:'2/3', logPolicy:" + policy(collector.getUrl(), 2, 4, 2) + "}");
        // Only these four methods answer; every other SdkService call returns null, and the
        // pipeline runs with that.
        SdkService service = (SdkService) Proxy.newProxyInstance(SdkService.class.getClassLoader(),
                new Class<?>[]{SdkService.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getContext": return context;
                        case "getAppConfig": return config;
                        case "getSessionStore": return SdkPreferences.getInstance(context);
                        case "getNetworkState": return new NetworkState(NetworkState.TYPE_WIFI);
                        default: return null;
                    }
                });
        // As the SDK core applies a configuration.
        SdkStorage.onLogDirectoryChanged(SdkStorage.getLogDirectory(context, false));
        LogController.getInstance().addListener(event -> lines.add(event.line));
        LogManager manager = LogManager.getInstance();
        // start comes first; updateSink then builds the sampling sink from the policy in config.
        manager.start(service, client);
        manager.updateSink();
        manager.sendAccessLog();

        // Debug on: the snapshot goes out at start.
        String debugInfo = uploads(collector, ReportRequest.NDK_DEBUG_CHANNEL, 1, 60).get(0);
        assertTrue(debugInfo, debugInfo.contains("sdkVersion=" + MahProxy.getVersion()) && debugInfo.contains("debug=true"));

        // Requests through the proxy reach access.log and the listeners.
        int port = target.getAddress().getPort();
        assertEquals(200, get(ok));
        assertEquals(404, get(missing));
        assertEquals(502, get("http://127.0.0.1:" + closedPort + "/"));
        // Lines arrive asynchronously, so the test polls until the listener has one for each
        // request; the refused line is matched by its port alone.
        await(() -> find("\t" + closedPort + "\t") != null && find("\t" + port + "\t404\t") != null
                && find("\t" + port + "\t200\t") != null);
        String okLine = find("\t" + port + "\t200\t");
        String missingLine = find("\t" + port + "\t404\t");
        String refusedLine = find("\t" + closedPort + "\t");
        // Every listener line must also appear in access.log followed by a newline.
        String log = new String(Files.readAllBytes(new File(manager.getAccessLogPath()).toPath()));
        assertTrue(log, log.contains(okLine + "\n") && log.contains(missingLine + "\n") && log.contains(refusedLine + "\n"));

        // "2/3": the cached line at start, then a batch of 2 abnormal lines, then 1, then nothing.
        List<String> abnormal = uploads(collector, ABNORMAL, 2, 60);
        // The proxy writes each line when its request ends, so the two may stand in either order.
        assertTrue(abnormal.toString(), abnormal.contains("cached line\n")
                && (abnormal.contains(missingLine + "\n" + refusedLine + "\n") || abnormal.contains(refusedLine + "\n" + missingLine + "\n")));
        get(missing);
        // The third abnormal upload holds only the line from this single request.
        assertEquals(1, uploads(collector, ABNORMAL, 3, 60).get(2).split("\n").length);

        // The log policy: 1 line in 2 kept, batches of 2, at most 4 lines.
        for (int i = 0; i < 4; i++) {
            get(missing);
        }
        List<String> sampled = uploads(collector, ReportRequest.CLIENT_CHANNEL, 2, 60);
        assertTrue(sampled.toString(), sampled.contains(lines.get(0) + "\n" + lines.get(2) + "\n")
                && sampled.contains(lines.get(4) + "\n" + lines.get(6) + "\n"));
        int seen = lines.size();
        get(missing);
        await(() -> lines.size() > seen);
        // After one more request no 4th abnormal upload comes within 15 s of clock, and the
        // sampled channel stays at 2 since its cap is spent.
        assertEquals(3, uploads(collector, ABNORMAL, 4, 15).size());
        assertEquals(2, uploads(collector, ReportRequest.CLIENT_CHANNEL, 3, 0).size());

        // Debug on: the access-log debug uploads (collected lines, access.log) after the delay.
        manager.flushWriter();
        // Runs at once, on this thread, every queued task with more than 10 minutes left, instead
        // of advancing the clock that far.
        for (Runnable task : TaskScheduler.getInstance().executor.getQueue()) {
            if (((RunnableScheduledFuture<?>) task).getDelay(TimeUnit.MINUTES) > 10) {
                task.run();
            }
        }
        List<String> debug = uploads(collector, ReportRequest.ACCESS_DEBUG_CHANNEL, 2, 60);
        assertEquals(2, debug.size());
        assertTrue(debug.toString(), debug.get(0).contains(refusedLine) && debug.get(1).contains(refusedLine));

        // A changed policy replaces the sink (new report URL), an invalid one removes it.
        config = parse("{debug:true, abnAccess:'2/3', logPolicy:" + policy(other.getUrl(), 2, 100, 1) + "}");
        manager.updateSink();
        get(ok);
        get(ok);
        assertFalse(uploads(other, ReportRequest.CLIENT_CHANNEL, 1, 60).isEmpty());
        // With base 0 the listener still sees the next two lines, but no further upload reaches
        // the second collector within 15 s.
        config = parse("{debug:true, abnAccess:'2/3', logPolicy:" + policy(other.getUrl(), 2, 100, 0) + "}");
        manager.updateSink();
        int before = lines.size();
        get(ok);
        get(ok);
        await(() -> lines.size() >= before + 2);
        int sent = uploads(other, ReportRequest.CLIENT_CHANNEL, 0, 0).size();
        assertEquals(sent, uploads(other, ReportRequest.CLIENT_CHANNEL, sent + 1, 15).size());
        // The same valid policy again adds a sink again.
        config = parse("{debug:true, abnAccess:'2/3', logPolicy:" + policy(other.getUrl(), 2, 100, 1) + "}");
        manager.updateSink();
        get(ok);
        get(ok);
        // The two requests produce exactly one more upload.
        assertEquals(sent + 1, uploads(other, ReportRequest.CLIENT_CHANNEL, sent + 1, 60).size());
        MahxServer.stop();
        collector.stop();
        other.stop();
        target.stop(0);
    }

    static AppConfig parse(String json) throws Exception {
        return new AppConfigParser().parseAppConfig(new JSONObject(json));
    }

    /**
     * Builds the logPolicy object in the same unquoted style; frequency is always 1 and only base
     * varies.
     */
    static String policy(String url, int num, int totalNum, int base) {
        return "{reportUrl:'" + url + "', num:" + num + ", totalNum:" + totalNum
                + ", sampleFrequency:{frequency:1, base:" + base + "}}";
    }

    /**
     * java.net.Proxy is spelled out because java.lang.reflect.Proxy is imported for the
     * SdkService; the 5 s timeouts keep a stuck proxy from hanging the test.
     */
    static int get(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection(new java.net.Proxy(
                java.net.Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", MahxServer.getHttpPort())));
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        try {
            return connection.getResponseCode();
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Returns the first listener line containing part, in arrival order, or null.
     */
    String find(String part) {
        for (String line : lines) {
            if (line.contains(part)) {
                return line;
            }
        }
        return null;
    }

    /**
     * The contents of the uploads on channel once there are count of them, or those there are
     * after the given seconds of Robolectric's clock (the dispatcher's delays), 1 s per 200 ms.
     */
    static List<String> uploads(CollectorServer server, String channel, int count, int seconds) throws Exception {
        // With seconds 0 this is a single 200 ms check with no clock advance; fewer than count are
        // returned rather than failing, which lets tests assert that nothing more came.
        List<CollectorServer.Upload> found = server.waitFor(channel, count, 200);
        for (int i = 0; i < seconds && found.size() < count; i++) {
            ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
            found = server.waitFor(channel, count, 200);
        }
        List<String> result = new ArrayList<>();
        for (CollectorServer.Upload upload : found) {
            result.add(upload.content);
        }
        return result;
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 200 times 100 ms, about 20 s of real time, then asserts, so a condition that
        // is never met fails instead of hanging.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }
}
