/*
 * Tests the proxy SDK end to end under Robolectric. MahProxy.start brings the proxy up either in
 * local mode (ProxyService removed) or through a bound ProxyService. Each test checks the
 * ProxyChangedReason values the listener saw, and that the HTTP and HTTPS proxy ports really carry
 * traffic to a local HTTP origin. setUp resets the process-wide SDK state before each test. Other
 * tests drive bypass states, an engine whose start fails, the delayed debug access-log upload and
 * a network change.
 */
package app.proxy2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import app.ipc.IMahService;
import app.logging.dispatch.LogController;
import app.network.NetworkCallbacks;
import app.network.NetworkState;
import app.report2.CollectorFixture;
import app.report2.ReportRequest;
import app.schedule.TaskScheduler;
import app.sdk.ReportStorage;

import auth.InitResult;

import android.app.Application;
import android.content.ComponentName;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import com.mah.ndk.MahxServer;
import com.mah.sdk.MahProxy;
import com.mah.sdk.MahProxy.ProxyChangedReason;
import com.mah.sdk.MahProxyAddress;
import com.mah.sdk.MahProxyOptions;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.RunnableScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import stand_in.CollectorServer.Upload;

@RunWith(RobolectricTestRunner.class)
public class ProxyCoreTest {
    /**
     * Every ProxyChangedReason passed to the listener, in order; the tests compare whole lists or
     * fixed positions.
     */
    public final List<ProxyChangedReason> reasons = new CopyOnWriteArrayList<>();
    public Application app;
    public HttpServer origin;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Clears the started flag, the cached client and the native engine left by an earlier
        // test, so that start runs from scratch.
        MahProxy.started.set(false);
        ProxyServiceClient.instance = null;
        MahxServer.stop();
        // Nothing answers the auth here: it fails and leaves the proxy running.
        new ReportStorage(app).setAuthUrl("http://127.0.0.1:1/auth");
        // Port 0 picks a free port. The origin answers every path with 200 and the body "origin".
        origin = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        origin.createContext("/", exchange -> {
            byte[] body = "origin".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        origin.start();
    }

    @After
    public void tearDown() {
        origin.stop(0);
    }

    public void startSdk() {
        MahProxy.start(app, new MahProxyOptions.Builder()
                .setProxyListener((host, port, reason) -> reasons.add(reason)).build());
        // Idling the main looper runs what start posted to it, so reasons is filled before the
        // test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public void localMode() {
        // Removing ProxyService from the package manager is what these tests call local mode.
        shadowOf(app.getPackageManager()).removeService(new ComponentName(app, ProxyService.class));
    }

    public void assertProxiesWork() throws Exception {
        MahProxyAddress http = MahProxy.getHttpProxyAddress();
        assertEquals("127.0.0.1", http.host);
        assertNotNull(MahProxy.getAddress());
        // The plain HTTP request goes through the HTTP proxy port and must get the origin's 200.
        HttpURLConnection get = (HttpURLConnection) new URL("http://127.0.0.1:" + origin.getAddress().getPort() + "/")
                .openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(http.host, http.port)));
        assertEquals(200, get.getResponseCode());
        MahProxyAddress https = MahProxy.getHttpsProxyAddress();
        try (Socket socket = new Socket(https.host, https.port)) {
            OutputStream out = socket.getOutputStream();
            // The CONNECT line is followed at once by the tunnelled GET. Connection: close makes
            // the origin close the stream, so readAllBytes returns the whole reply. That reply
            // must begin with a 200 status line and end with the origin's body.
            out.write(("CONNECT 127.0.0.1:" + origin.getAddress().getPort() + " HTTP/1.1\r\n\r\n"
                    + "GET / HTTP/1.1\r\nHost: origin\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            InputStream in = socket.getInputStream();
            String reply = new String(in.readAllBytes(), StandardCharsets.US_ASCII);
            assertTrue(reply, reply.startsWith("HTTP/1.1 200") && reply.endsWith("origin"));
        }
    }

    @Test
    public void localModeStartGivesWorkingAddresses() throws Exception {
        localMode();
        startSdk();
        assertEquals(List.of(ProxyChangedReason.START_SUCCEED), reasons);
        assertProxiesWork();
    }

    @Test
    public void remoteModeStartGoesThroughTheBoundService() throws Exception {
        ProxyService service = Robolectric.buildService(ProxyService.class).create().get();
        // Makes bindService hand out the created service's own binder, so the SDK talks to a real
        // ProxyService in this process.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ProxyService.class), service.onBind(null));
        startSdk();
        assertEquals(List.of(ProxyChangedReason.START_SUCCEED), reasons);
        assertProxiesWork();
        assertNull(((IMahService) service.binder).getAddress(99)); // an unknown address type
    }

    @Test
    public void debugConfigurationUploadsTheAccessLogAfterTheDelay() throws Exception {
        CollectorFixture.start();
        localMode();
        startSdk();
        ProxyManager core = ProxyServiceClient.getInstance(app).proxyCore;
        // A successful init result whose data has debug true turns on the debug access-log
        // collection.
        core.onSuccess(null, InitResult.parse(new JSONObject().put("code", 0)
                .put("data", new JSONObject().put("debug", true)).toString()));
        List<String> lines = new CopyOnWriteArrayList<>(); // after the debug collector, so it has them first
        LogController.getInstance().addListener(event -> lines.add(event.line));
        assertProxiesWork();
        // Waits up to ten seconds, in 100 ms steps, for the two access lines from
        // assertProxiesWork.
        for (int i = 0; i < 100 && lines.size() < 2; i++) {
            Thread.sleep(100);
        }
        // Instead of waiting, runs every queued task whose remaining delay is between 10 and 30
        // minutes.
        for (Runnable task : TaskScheduler.getInstance().executor.getQueue()) {
            long minutes = ((RunnableScheduledFuture<?>) task).getDelay(TimeUnit.MINUTES);
            if (minutes > 10 && minutes < 30) { // the 20-minute debug upload, not the hourly auth
                task.run();
            }
        }
        // Both uploads, one per proxied request, must carry the origin host, port and status 200
        // as tab-separated fields.
        String line = "\t127.0.0.1\t" + origin.getAddress().getPort() + "\t200\t";
        List<Upload> debug = CollectorFixture.await(ReportRequest.ACCESS_DEBUG_CHANNEL, 2, 30);
        assertEquals(2, debug.size());
        assertTrue(debug.get(0).content.contains(line) && debug.get(1).content.contains(line));
    }

    @Test
    public void bypassStatesReachTheApp() {
        localMode();
        startSdk();
        ProxyManager core = ProxyServiceClient.getInstance(app).proxyCore;
        // A bypassing state reports NDK_CRASHED and withdraws both proxy addresses. BYPASS_NONE
        // then reports START_SUCCEED and restores them.
        core.proxyManager2.setBypassState(BypassState.BYPASS_NDK_CRASHED);
        assertEquals(ProxyChangedReason.NDK_CRASHED, reasons.get(1));
        assertNull(MahProxy.getHttpProxyAddress());
        assertNull(MahProxy.getHttpsProxyAddress());
        core.proxyManager2.setBypassState(BypassState.BYPASS_NONE);
        assertEquals(ProxyChangedReason.START_SUCCEED, reasons.get(2));
        assertNotNull(MahProxy.getHttpsProxyAddress());
        // stopProxy appends SDK_STOP and leaves no address.
        core.stopProxy(0);
        assertEquals(List.of(ProxyChangedReason.START_SUCCEED, ProxyChangedReason.NDK_CRASHED,
                ProxyChangedReason.START_SUCCEED, ProxyChangedReason.SDK_STOP), reasons);
        assertNull(MahProxy.getAddress());
    }

    /** An engine that cannot open its ports. */
    @Implements(MahxServer.class)
    public static class ShadowFailingMahxServer {
        @Implementation
        protected static int start() {
            return -1;
        }
    }

    /**
     * Robolectric applies a shadow only to instrumented classes, hence instrumentedPackages for
     * the engine's package.
     */
    @Test
    @Config(shadows = ShadowFailingMahxServer.class, instrumentedPackages = "com.mah.ndk")
    public void proxyThatCannotStartBypassesTheApp() {
        localMode();
        startSdk();
        // With start returning -1, the only reason is NDK_EXIT, no address is given, and the
        // status code is that -1.
        assertEquals(List.of(ProxyChangedReason.NDK_EXIT), reasons);
        assertNull(MahProxy.getHttpProxyAddress());
        assertEquals(-1, ProxyServiceClient.getInstance(app).proxyCore.getStatusCode());
    }

    @Test
    public void networkChangeReachesTheMonitor() {
        localMode();
        startSdk();
        ProxyManager core = ProxyServiceClient.getInstance(app).proxyCore;
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        // The callback NetworkCallbacks registered (once per process) with ConnectivityManager.
        NetworkCallbacks.callback.onCapabilitiesChanged(cm.getActiveNetwork(), wifi);
        // The callback was invoked directly with Wi-Fi capabilities, and the monitor now reports
        // TYPE_WIFI.
        assertEquals(NetworkState.TYPE_WIFI, core.getNetworkState().getType());
    }
}
