package auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import app.crypto.Environment2;
import app.ipc.AuthInfo;
import app.ipc.ProxyStartConfig;
import app.ipc.ServiceListener;
import app.logging.LogManager;
import app.proxy2.ProxyManager;
import app.proxy2.ProxyService;
import app.proxy2.ProxyServiceClient;
import app.proxy2.RemoteProxyBroadcaster;
import app.sdk.ReportStorage;
import app.service.ReportService;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import com.mah.ndk.MahxServer;
import com.mah.sdk.MahProxy;
import com.mah.sdk.MahProxy.ProxyChangedReason;
import com.mah.sdk.MahProxyAddress;
import com.mah.sdk.MahProxyOptions;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import melmelio.MelmeLioLogger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stand_in.AuthServer;

@RunWith(RobolectricTestRunner.class)
public class AuthFlowTest {
    /**
     * Filled by the proxy listener that startSdk installs, which can fire off the test thread,
     * hence the copy-on-write list.
     */
    public final List<ProxyChangedReason> reasons = new CopyOnWriteArrayList<>();
    /**
     * Outcomes of the shared callback, in arrival order, as "failed <errorCode>", "success" or
     * "error <status>".
     */
    public final List<String> calls = new CopyOnWriteArrayList<>();
    public Application app;

    /**
     * Attached to every task built by task(). onFailed records the errorCode it receives, onError
     * records the result's status name.
     */
    public final AuthCallback callback = new AuthCallback() {
        @Override
        public void onFailed(AuthTask task, int errorCode, String responseStr) {
            calls.add("failed " + errorCode);
        }

        @Override
        public void onSuccess(AuthTask task, InitResult result) {
            calls.add("success");
        }

        @Override
        public void onError(AuthTask task, InitResult result) {
            calls.add("error " + result.getStatus());
        }
    };

    @Before
    public void setUp() {
        // Resets the start flag, the client singleton and the native server, and removes
        // ProxyService from the package manager, so that no test sees state left by an earlier
        // one.
        app = RuntimeEnvironment.getApplication();
        MahProxy.started.set(false);
        ProxyServiceClient.instance = null;
        MahxServer.stop();
        shadowOf(app.getPackageManager()).removeService(new ComponentName(app, ProxyService.class));
    }

    /** Starts the SDK in local mode with the auth URL setting pointing at url. */
    public ProxyManager startSdk(String url) {
        // The URL is stored before MahProxy.start, so that the auth the start runs goes to url.
        new ReportStorage(app).setAuthUrl(url);
        MahProxy.start(app, new MahProxyOptions.Builder()
                .setProxyListener((host, port, reason) -> reasons.add(reason)).build());
        // Idling the main looper runs the start work that was posted to it, so proxyCore exists
        // when it is read.
        shadowOf(Looper.getMainLooper()).idle();
        return ProxyServiceClient.getInstance(app).proxyCore;
    }

    /** A loopback auth server of the test's own that answers every request with reply. */
    public HttpServer server(String reply, AtomicInteger hits) throws Exception {
        // Port 0 lets the system pick a free loopback port, which callers read back from
        // getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            hits.incrementAndGet();
            byte[] body = reply.getBytes(StandardCharsets.UTF_8);
            // The status is always 200, so any failure the task sees comes only from the reply
            // body.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    public AuthTask task(ProxyManager core, JsonStore store) {
        // The transport is set on the core before the request is created from it.
        core.transport = new ProxyStartConfig("local", "key", app.getPackageName());
        AuthTask task = Environment2.getCurrent().createRequest(new RequestType.Payload(1, "key",
                app.getPackageName(), null, null, "device", "1.0.0", "android"), core, store);
        task.setCallback(callback);
        return task;
    }

    /**
     * Builds a config reply body in which only enableSDK varies. Its URLs point at localhost port
     * 9, and configurationIsAppliedBehindTheCheck expects the reportUrl back with https and a
     * logger limit of 3.
     */
    public static JSONObject config(boolean enableSdk) throws Exception {
        return new JSONObject().put("enableSDK", enableSdk).put("enableIPDispatch", true)
                .put("abnAccess", "2/3").put("authInterval", 30)
                .put("ipDispatchUrl", "http://localhost:9/dispatch")
                .put("hijackCheckPolicy", new JSONObject().put("checkInterval", 10)
                        .put("domains", new JSONArray().put("localhost")))
                .put("logPolicy", new JSONObject().put("reportUrl", "http://localhost:9/log").put("num", 20)
                        .put("totalNum", 200).put("sampleFrequency", new JSONObject().put("frequency", 1).put("base", 10)));
    }

    @Test
    public void licenceRefusalBypassesTheApp() throws Exception {
        // Started on port 0, so getUrl carries the port it was actually given.
        AuthServer licence = new AuthServer();
        licence.start(0);
        try {
            startSdk(licence.getUrl());
            // Polls at most 100 × 50 ms = 5 s for the two proxy reasons to arrive.
            for (int i = 0; i < 100 && reasons.size() < 2; i++) {
                Thread.sleep(50);
            }
            // The start succeeded, then the licence refusal came as AUTH_FAILURE, and both proxy
            // addresses are null afterwards.
            assertEquals(List.of(ProxyChangedReason.START_SUCCEED, ProxyChangedReason.AUTH_FAILURE), reasons);
            assertNull(MahProxy.getHttpsProxyAddress());
            assertNull(MahProxy.getHttpProxyAddress());
            // The first request shows what the SDK sent. md5 is empty because no configuration was
            // cached yet.
            JSONObject request = new JSONObject(licence.requests().get(0));
            assertEquals("cstoken-app-key", request.getString("appKey"));
            assertEquals(app.getPackageName(), request.getString("packageName"));
            assertEquals("", request.getString("md5"));
            assertEquals("com.example.cstoken", request.getString("metaPackageName"));
            assertEquals("cstoken-finger-print", request.getString("fingerprint"));
        } finally {
            licence.stop();
        }
    }

    @Test
    public void failedRepliesAreRetriedThenGivenUp() throws Exception {
        ProxyManager core = new ProxyManager(app, true, new RemoteProxyBroadcaster());
        // A store the test never writes to.
        JsonStore nothing = new FileCache(app.getCacheDir().getPath(), "none", "k");
        // Each reply is served by a fresh server. Four hits show that a reply is retried before
        // the task gives up.
        for (String reply : new String[] {"{\"code\":3}", "not json"}) {
            AtomicInteger hits = new AtomicInteger();
            HttpServer server = server(reply, hits);
            new ReportStorage(app).setAuthUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/auth");
            task(core, nothing).run();
            server.stop(0);
            assertEquals(4, hits.get());
        }
        // The errorCode is the task's own and not the server's code: the code-3 run reports 0 and
        // the unparsable run reports 3.
        assertEquals(List.of("failed 0", "failed 3"), calls);
        AtomicInteger hits = new AtomicInteger();
        HttpServer server = server("{\"code\":3}", hits);
        new ReportStorage(app).setAuthUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/auth");
        AuthTask cancelled = task(core, nothing);
        // Cancelling before run means no request is sent at all.
        cancelled.cancel();
        cancelled.run();
        server.stop(0);
        assertEquals(0, hits.get());
    }

    @Test
    public void configurationIsAppliedBehindTheCheck() throws Exception {
        // Nothing of the test listens on port 1, so results reach the core only through the
        // onSuccess calls below.
        ProxyManager core = startSdk("http://127.0.0.1:1/auth");
        List<String> events = new CopyOnWriteArrayList<>();
        // Records the config string of every configuration update that the broadcaster passes on.
        core.broadcaster.register(new ServiceListener.Stub() {
            @Override
            public void onProxyChanged(MahProxyAddress main, MahProxyAddress handshake, MahProxyAddress source, int reason) {
            }

            @Override
            public void checkState(int state) {
            }

            @Override
            public void onConfigUpdated(AuthInfo info) {
                events.add(info.config);
            }
        });
        // A null task is enough here. One enabled config turns on logging, sets the https upload
        // URL, the logger limit, the report task and the host resolver, and produces exactly one
        // update carrying abnAccess.
        core.onSuccess(null, InitResult.parse(new JSONObject().put("code", 0).put("data", config(true)).toString()));
        assertTrue(LogManager.getInstance().isEnabled());
        assertEquals("https://localhost:9/log", core.reportClient.getUploadUrl());
        assertEquals(3, MelmeLioLogger.getInstance().limit);
        assertNotNull(ReportService.instance.get().task);
        assertNotNull(core.hostResolver);
        assertEquals(1, events.size());
        assertEquals("2/3", new JSONObject(events.get(0)).getString("abnAccess"));

        // A disabled config turns the core off and drops the proxy address. Enabling again
        // restores it and adds CHANGE_FROM_DISABLE_TO_ENABLE after SDK_DISABLE.
        core.onSuccess(null, InitResult.parse(new JSONObject().put("code", 0).put("data", config(false)).toString()));
        assertFalse(core.isEnabled());
        assertNull(MahProxy.getHttpsProxyAddress());
        core.onSuccess(null, InitResult.parse(new JSONObject().put("code", 0).put("data", config(true)).toString()));
        assertEquals(List.of(ProxyChangedReason.START_SUCCEED, ProxyChangedReason.SDK_DISABLE,
                ProxyChangedReason.CHANGE_FROM_DISABLE_TO_ENABLE), reasons);
        assertNotNull(MahProxy.getHttpsProxyAddress());
    }

    @Test
    public void unchangedDataReusesTheCachedConfiguration() throws Exception {
        ProxyManager core = new ProxyManager(app, true, new RemoteProxyBroadcaster());
        JsonStore store = new FileCache(app.getCacheDir().getPath(), "auth", "k");
        // The pre-written config(false) is what a code-1 (unchanged) reply must hand back.
        store.write(config(false));
        AtomicInteger hits = new AtomicInteger();
        HttpServer server = server("{\"code\":1}", hits);
        new ReportStorage(app).setAuthUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/auth");
        AuthTask task = task(core, store);
        // An array, so that the anonymous callback can store into it.
        InitResult[] received = new InitResult[1];
        // Replaces the shared callback, so this test's outcome does not go into calls.
        task.setCallback(new AuthCallback() {
            @Override
            public void onFailed(AuthTask t, int errorCode, String responseStr) {
            }

            @Override
            public void onSuccess(AuthTask t, InitResult result) {
                received[0] = result;
            }

            @Override
            public void onError(AuthTask t, InitResult result) {
            }
        });
        task.run();
        server.stop(0);
        // A single hit shows that an unchanged reply is accepted without a retry.
        assertEquals(1, hits.get());
        assertEquals(InitResult.Status.DATA_NO_CHANGE, received[0].getStatus());
        assertEquals(config(false).toString(), received[0].getData().toString());
    }

    @Test
    public void responsesAreCheckedByStatus() throws Exception {
        ProxyManager core = new ProxyManager(app, true, new RemoteProxyBroadcaster());
        JsonStore store = new FileCache(app.getCacheDir().getPath(), "checks", "k");
        // checkResponse returns true where the task would retry. setResult(RESULT_OK, "") is
        // called after a parse that set RESULT_NOT_FOUND, so that the next check starts from a
        // clean result code.
        AuthTask task = task(core, store);
        // Retried: nothing parsed, no code, a success without data, server errors.
        assertTrue(task.checkResponse(null));
        assertTrue(task.checkResponse(task.parseResponse("{}", null)));
        assertEquals(AuthTask.RESULT_NOT_FOUND, task.resultCode);
        task.setResult(AuthTask.RESULT_OK, "");
        assertNull(task.parseResponse("not json", null));
        assertEquals(AuthTask.RESULT_NOT_FOUND, task.resultCode);
        task.setResult(AuthTask.RESULT_OK, "");
        assertTrue(task.checkResponse(task.parseResponse("{\"code\":0}", null)));
        assertTrue(task.checkResponse(task.parseResponse("{\"code\":3}", null)));
        assertTrue(task.checkResponse(task.parseResponse("{\"code\":2}", null)));
        // A success is cached and handed on; an unchanged reply takes the cached data.
        assertFalse(task.checkResponse(task.parseResponse("{\"code\":0,\"data\":{\"a\":1}}", null)));
        assertEquals("{\"a\":1}", store.read().toString());
        InitResult unchanged = task.parseResponse("{\"code\":1}", store.read());
        assertEquals("{\"a\":1}", unchanged.getData().toString());
        // A non-parameter error code is retried whatever the reply says.
        task.setResult(AuthTask.RESULT_RETRY, "x");
        assertTrue(task.checkResponse(unchanged));
        // Refusals end the task; a parameter error is still handled.
        task.setResult(AuthTask.RESULT_OK, "");
        assertFalse(task.checkResponse(task.parseResponse("{\"code\":4}", null)));
        assertFalse(task.checkResponse(task.parseResponse("{\"code\":5}", null)));
        assertFalse(task.checkResponse(task.parseResponse("{\"code\":6}", null)));
        // Code 6 sets the parameter-error result code, and codes 4, 5 and 6 reach onError as
        // APPLICATION_NOT_REGISTERED, FINGERPRINT_ERROR and PARAMETER_ERROR.
        assertEquals(AuthTask.RESULT_PARAM_ERROR, task.resultCode);
        assertEquals(List.of("success", "error APPLICATION_NOT_REGISTERED", "error FINGERPRINT_ERROR",
                "error PARAMETER_ERROR"), calls);
    }
}
