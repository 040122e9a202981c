/*
 * Drives HostResolver inside a real proxy core started by setUp, against a local dispatch HTTP
 * server whose served names, recorded request bodies and headers the tests inspect. applyConfig
 * hands the core a JSON configuration and then re-reads the core's resolver, so tests using the
 * resolver field must call it first; other tests build their own HostResolver on the same core or
 * call the static parsing helpers. Host names are IP literals or localhost, so plain DNS answers
 * without a network, and every table belongs to the WIFI network type set in setUp. tearDown
 * cancels the periodic refresh and stops the proxy and dispatch server so the next test starts
 * from nothing.
 */
package app.dispatch;

import static app.dispatch.HostResolver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import app.config.AppConfigParser;
import app.crypto.AuthSigner;
import app.dispatch.HostTable.HostEntry;
import app.network.NetworkState;
import app.proxy2.ProxyManager;
import app.proxy2.ProxyService;
import app.proxy2.ProxyServiceClient;
import app.schedule.ScheduledTask;
import app.report2.CollectorFixture;
import app.report2.ReportRequest;
import app.sdk.ReportStorage;
import app.service.ReportService;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import com.mah.ndk.MahxServer;
import com.mah.sdk.MahProxy;
import com.mah.sdk.MahProxyOptions;
import com.mah.sdk.SdkUtils;
import com.sun.net.httpserver.HttpServer;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stand_in.CollectorServer.Upload;
import stand_in.DispatchServer;

/**
 * The core started in local mode, its configuration handed in as behind the licence check (the
 * auth URL answers nothing here), IP dispatch pointing at the dispatch stand-in. The dispatch host
 * is 127.0.0.1 so "localhost" is an ordinary name; IP literals serve as further names.
 */
@RunWith(RobolectricTestRunner.class)
public class HostResolverTest {
    /**
     * Network type of every table and cache lookup here; setUp puts the core's monitor into this
     * state so the resolver works on the WIFI table.
     */
    static final int WIFI = NetworkState.TYPE_WIFI;
    /**
     * Started on port 0 so a free port is picked; applyConfig reads it back into ipDispatchUrl.
     */
    final DispatchServer dispatch = new DispatchServer();
    ProxyManager core;
    HostResolver resolver;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        dispatch.start(0);
        // Process-wide flags and instances left by a previous test are cleared before
        // MahProxy.start runs again, and proxyCore is then read from the new client.
        MahProxy.started.set(false);
        ProxyServiceClient.instance = null;
        ReportService.instance.set(null);
        MahxServer.stop();
        new ReportStorage(app).setAuthUrl("http://127.0.0.1:1/auth");
        shadowOf(app.getPackageManager()).removeService(new ComponentName(app, ProxyService.class));
        MahProxy.start(app, new MahProxyOptions.Builder().setProxyListener((host, port, reason) -> { }).build());
        // The main looper is drained so the work start posted there has run before proxyCore is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        core = ProxyServiceClient.getInstance(app).proxyCore;
        core.networkMonitor.updateState(new NetworkState(WIFI));
    }

    @After
    public void tearDown() {
        // resolver is null when a test never applied a configuration or turned dispatch off, hence
        // the check.
        if (resolver != null) resolver.cancelRefresh();
        MahxServer.setResolver(null);
        // The proxy is stopped before the dispatch server that its refreshes may still call.
        core.stopProxy(0);
        dispatch.stop();
    }

    void applyConfig(String... checkedDomains) throws JSONException {
        applyConfig(true, checkedDomains);
    }

    /**
     * The config turns dispatch on or off, points ipDispatchUrl at the local server's port and
     * names localhost as the WIFI cachePeerHost; hijackCheckPolicy is added only when domains are
     * given. Both the parsed AppConfig and the raw JSON go to the core, and resolver is re-read
     * afterwards, so it becomes null after a configuration with dispatch off.
     */
    void applyConfig(boolean ipDispatch, String... checkedDomains) throws JSONException {
        JSONObject json = new JSONObject().put("enableIPDispatch", ipDispatch)
                .put("ipDispatchUrl", "http://127.0.0.1:" + dispatch.getPort() + "/frontoffice/ipDispatch")
                .put("optimizationPolicy", new JSONObject().put("wifi", new JSONObject().put("cachePeerHost", "localhost")));
        if (checkedDomains.length > 0) {
            json.put("hijackCheckPolicy", new JSONObject().put("domains", new JSONArray(checkedDomains)));
        }
        core.applyConfig(new AppConfigParser().parseAppConfig(json), json);
        resolver = core.hostResolver;
    }

    @Test
    public void resolvesThroughDispatchThenCacheThenDns() throws Exception {
        applyConfig();
        // One of its own: the core's resolver also serves the proxy's other traffic (e.g. uploads to localhost).
        HostResolver r = new HostResolver(core, core.reportClient);
        dispatch.setServedNames("127.0.0.3");
        LookupResult direct = r.resolve("127.0.0.2");
        assertEquals(STATUS_DNS, direct.status);
        assertEquals("127.0.0.2;", direct.ips);
        // Once the served list is cleared the test expects the answer from dispatch, and a repeat
        // lookup returns the same addresses from the cache.
        dispatch.setServedNames();
        assertEquals(STATUS_DISPATCH, r.resolve("127.0.0.2").status);
        LookupResult cached = r.resolve("127.0.0.2");
        assertEquals(STATUS_CACHE, cached.status);
        assertEquals("127.0.0.2;", cached.ips);
        assertFalse(r.resolve("unknown.invalid").isSuccess());
        // The dispatch host: MahxServer's address, then the configured host's cached addresses.
        assertEquals(MahxServer.OooO0Oo(), r.resolve("127.0.0.1").ips);
        // A scheduled refresh fills the localhost entry, after which the dispatch host resolves to
        // those addresses; its own name never appears in any request body.
        assertTrue(r.refreshFromServer(MODE_SCHEDULED));
        assertEquals(r.getCachedResult("localhost").ips, r.resolve("127.0.0.1").ips);
        assertFalse(String.join("", dispatch.requests()).contains("\"127.0.0.1\""));
        // Single-host requests are forced ones and say so; table refreshes do not.
        List<String> requests = dispatch.requests();
        // Bodies and headers are paired by index; a body with exactly one serverHost must carry
        // X-Mah-Req-Type 1008, every other body none.
        for (int i = 0; i < requests.size(); i++) {
            boolean single = new JSONObject(requests.get(i)).getJSONArray("serverHost").length() == 1;
            assertEquals(requests.get(i), single ? "1008" : null, dispatch.headers().get(i).getFirst("X-Mah-Req-Type"));
        }
    }

    @Test
    public void refreshSendsConfiguredAndRememberedHostsAndPrunes() throws Exception {
        applyConfig();
        resolver.resolve("127.0.0.2");
        resolver.resolve("127.0.0.3");
        String md5 = resolver.getCachedMd5(WIFI, "127.0.0.3");
        dispatch.setServedNames("localhost", "127.0.0.3");
        assertTrue(resolver.refreshFromServer(MODE_SCHEDULED));
        JSONArray sent = null;
        for (String request : dispatch.requests()) { // the last table request (single-host requests hold one name)
            JSONArray hosts = new JSONObject(request).getJSONArray("serverHost");
            if (hosts.length() > 1) sent = hosts;
        }
        Map<String, String> md5s = new HashMap<>();
        for (int i = 0; i < sent.length(); i++) {
            md5s.put(sent.getJSONObject(i).getString("name"), sent.getJSONObject(i).getString("md5"));
        }
        // The table request carries the configured cachePeerHost and both remembered names, each
        // with its cached md5.
        assertTrue(md5s.keySet().containsAll(Set.of("localhost", "127.0.0.2", "127.0.0.3")));
        assertFalse(md5.isEmpty());
        assertEquals(md5, md5s.get("127.0.0.3"));
        assertTrue(resolver.getHostTable(WIFI).getEntryAddresses("localhost").startsWith("127.0.0.1;"));
        // Remembered (SdkPreferences) by a new resolver too; other traffic through the proxy may add names.
        for (HostResolver r : List.of(resolver, new HostResolver(core, core.reportClient))) {
            assertTrue(r.forcedHosts.contains("127.0.0.3"));
            assertFalse(r.forcedHosts.contains("127.0.0.2"));
        }
    }

    @Test
    public void proxyUsesTheResolverUntilDispatchIsTurnedOff() throws Exception {
        // The origin answers 204 with no body (length -1) on a free port.
        HttpServer origin = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        origin.createContext("/", exchange -> {
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        origin.start();
        try {
            applyConfig();
            // The request goes through the core's HTTP proxy port, so the proxy resolves localhost
            // with the resolver, which caches it.
            HttpURLConnection get = (HttpURLConnection) new URL("http://localhost:" + origin.getAddress().getPort() + "/")
                    .openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(MahxServer.LOOPBACK, MahxServer.getHttpPort())));
            assertEquals(204, get.getResponseCode());
            assertTrue(resolver.getCachedResult("localhost").ips.startsWith("127.0.0.1;"));
            // Turned off: no resolver, no refresh, and a new name is not asked of the dispatch service.
            ScheduledTask refresh = resolver.refreshHandle;
            applyConfig(false);
            assertNull(resolver);
            assertTrue(refresh.isDone());
            get = (HttpURLConnection) new URL("http://127.0.0.2:" + origin.getAddress().getPort() + "/")
                    .openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(MahxServer.LOOPBACK, MahxServer.getHttpPort())));
            get.getResponseCode();
            assertFalse(String.join("", dispatch.requests()).contains("\"127.0.0.2\""));
        } finally {
            origin.stop(0);
        }
    }

    @Test
    public void domainCheckReportsOneLinePerDomain() throws Exception {
        CollectorFixture.start();
        applyConfig("localhost", "127.0.0.2");
        List<Upload> uploads = CollectorFixture.await(ReportRequest.DNS_CHANNEL, 2, 30);
        // A TreeSet sorts and removes duplicates, so "127.0.0.2..." comes before "localhost..."
        // ('1' sorts before 'l') and a repeated line would leave fewer than 2.
        Set<String> lines = new TreeSet<>();
        for (Upload upload : uploads) lines.add(upload.content);
        assertEquals(2, lines.size());
        assertEquals("127.0.0.2\t127.0.0.2;", lines.toArray()[0]); // from HostResolver (";"), not plain DNS
        assertTrue(lines.toArray()[1].toString().startsWith("localhost\t127.0.0.1"));
    }

    @Test
    public void domainCheckWithoutDispatchReportsWhatDnsGives() throws Exception {
        CollectorFixture.start();
        applyConfig(false, "nosuch.invalid");
        // DNS fails for the .invalid name, leaving the address field after the tab empty.
        assertEquals("nosuch.invalid\t", CollectorFixture.await(ReportRequest.DNS_CHANNEL, 1, 30).get(0).content);
    }

    /**
     * Builds an entry with an empty md5 and the given addresses, passed as a modifiable ArrayList
     * rather than List.of's immutable list; with no addresses the entry is empty.
     */
    static HostEntry entry(String name, String... ips) {
        return HostEntry.create(false, name, "").toBuilder().setAddresses(new ArrayList<>(List.of(ips))).build();
    }

    static HostTable table(HostEntry... entries) {
        // Keyed by hostName, so a repeated name keeps the last entry.
        Map<String, HostEntry> map = new HashMap<>();
        for (HostEntry e : entries) map.put(e.hostName, e);
        return new HostTable(WIFI, "WIFI", map);
    }

    @Test
    public void applyServerArrayTakesAHostOnlyWithAllAddressesValid() throws Exception {
        HostResolver r = new HostResolver(core, core.reportClient);
        HostTable t = table(HostEntry.create(false, "a", "old"), entry("b"));
        // org.json accepts the unquoted names. Host a has one invalid address, so none of it is
        // taken, and its later entry with empty mesIps adds nothing: its addresses stay empty and
        // its md5 stays "old". b is taken with md5 "" since none was sent; c is not in the table
        // and is ignored. The call returns true because b was taken, the second call, with nothing
        // valid, false.
        assertTrue(r.applyServerArray(new JSONArray("[{hostName:a,mesIps:['127.0.0.5','not-an-ip'],md5:x},"
                + "{hostName:b,mesIps:['127.0.0.6']},{hostName:c,mesIps:['127.0.0.7']},{hostName:a,mesIps:[]}]"), t));
        assertEquals("", t.getEntryAddresses("a"));
        assertEquals("old", t.getMd5Of("a"));
        assertEquals("127.0.0.6;", t.getEntryAddresses("b"));
        assertEquals("", t.getMd5Of("b"));
        assertFalse(t.entries.containsKey("c"));
        assertFalse(r.applyServerArray(new JSONArray("[{hostName:a,mesIps:['x']}]"), t));
    }

    @Test
    public void responseCodes() throws Exception {
        // An empty body is invalid, code 0 keeps configuration, a missing code means OK, code 2 is
        // RETRY with its configuration dropped, and non-JSON throws instead of yielding a code.
        assertEquals(CODE_INVALID, parseResponse("").code);
        assertEquals(1, parseResponse("{code:0,configuration:[{}]}").configuration.length());
        assertEquals(CODE_OK, parseResponse("{}").code);
        ConfigResponse retry = parseResponse("{code:2,configuration:[{}]}");
        assertEquals(CODE_RETRY, retry.code);
        assertNull(retry.configuration);
        assertThrows(JSONException.class, () -> parseResponse("not json"));
        // CODE_RETRY without configuration prunes remembered hosts left without addresses.
        HostResolver r = new HostResolver(core, core.reportClient);
        // "gone" is remembered but its table entry has no addresses: code 1 returns false, while
        // code 2 returns true and empties the set.
        r.mergeForced("gone");
        assertFalse(r.applyResponse("{code:1}", table(entry("gone"))));
        assertTrue(r.applyResponse("{code:2}", table(entry("gone"))));
        assertTrue(r.forcedHosts.isEmpty());
    }

    @Test
    public void mergeCacheKeepsPreviousHostsThatHaveAddresses() {
        HostResolver r = new HostResolver(core, core.reportClient);
        // Previous: a with an address, b empty, c with an address; new: c empty, d. a survives
        // because it had addresses, b is dropped, and c takes the new empty entry, so the new
        // table wins on shared names.
        r.mergeCache(table(entry("a", "127.0.0.5"), entry("b"), entry("c", "127.0.0.6")));
        r.mergeCache(table(entry("c"), entry("d", "127.0.0.7")));
        HostTable merged = r.getHostTable(WIFI);
        assertEquals(Set.of("a", "c", "d"), merged.entries.keySet());
        assertEquals("127.0.0.5;", merged.getEntryAddresses("a"));
        assertEquals("", merged.getEntryAddresses("c"));
    }

    @Test
    public void requestBodyFields() throws Exception {
        HostResolver r = new HostResolver(core, core.reportClient);
        // The entry is created with true, "a" and "m"; the flag does not appear in serverHost,
        // which holds only name and md5.
        JSONObject body = new JSONObject(r.buildRequestBody(table(HostEntry.create(true, "a", "m"))));
        String pkg = core.reportClient.getAppInfo().getPackageName();
        assertEquals(3, body.getInt("sdkType"));
        assertEquals(pkg, body.getString("packageName"));
        // authKey is recomputed from the body's own timestamp and the package name, so no fixed
        // clock is needed.
        assertEquals(AuthSigner.sign(body.getString("timestamp"), pkg), body.getString("authKey"));
        // networkType comes from the table's name, "WIFI".
        assertEquals("WIFI", body.getString("networkType"));
        assertEquals(SdkUtils.getPlatform(), body.getString("platform"));
        assertEquals(core.reportClient.getConfig().getSessionId(), body.getString("sessionId"));
        assertEquals("{\"name\":\"a\",\"md5\":\"m\"}", body.getJSONArray("serverHost").get(0).toString());
    }
}
