/*
 * Exercises AppConfigParser on JSON built by small helpers. The cases are a complete server
 * configuration, missing and out-of-range values that must fall back to defaults, rejected
 * multi-platform and regex entries, and rejected log policies. It also tests the range and Base64
 * helpers and a parse that throws. One test swaps the CrashReporter singleton, which the @After
 * method clears again.
 */
package app.config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.crash.CrashReporter;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppConfigParserTest {

    private final AppConfigParser parser = new AppConfigParser();

    @After
    public void resetReporter() {
        // Clears the reporter installed by throwingParseIsReportedAndGivesNull so the stub does
        // not leak into other tests.
        CrashReporter.setInstance(null);
    }

    /**
     * Rule patterns travel Base64-encoded, so tests encode them here from UTF-8 bytes with the
     * standard alphabet.
     */
    static String b64(String s) {
        return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Builds a regex rule object. fullConfig uses port 443, protocol 22, matchType 1 and method 2,
     * and the rejection test varies one field at a time from 80, 22, 0, 1.
     */
    static JSONObject rule(String regular, int port, int protocol, int matchType, int method) throws Exception {
        return new JSONObject().put("regular", regular).put("port", port).put("protocol", protocol)
                .put("matchType", matchType).put("method", method);
    }

    /**
     * Builds a platform that passes validation unless a test overrides domain, prefix, billingType
     * or regexList afterwards.
     */
    static JSONObject platform(String domain, JSONArray rules) throws Exception {
        return new JSONObject().put("domain", domain).put("prefix", "p").put("billingType", 1)
                .put("backupIP", "backup.test").put("serverHost", "server.test").put("regexList", rules);
    }

    /**
     * num and totalNum are fixed at 20 and 200; frequency and base go into the nested
     * sampleFrequency object that the rejection test varies.
     */
    static JSONObject logPolicy(String url, int frequency, int base) throws Exception {
        return new JSONObject().put("reportUrl", url).put("num", 20).put("totalNum", 200)
                .put("sampleFrequency", new JSONObject().put("frequency", frequency).put("base", base));
    }

    /** The full configuration the server sends; one cache peer host per network type. */
    static JSONObject fullConfig() throws Exception {
        // Each network key gets distinct peer and backup values, so a wrong type-to-key mapping
        // shows up in the assertions.
        JSONObject optimization = new JSONObject();
        String[] nets = {"wifi", "_2g", "_3g", "_4g", "_5g"};
        for (String net : nets) {
            optimization.put(net, new JSONObject().put("compressionPolicy", 2).put("compressionType", 4)
                    .put("cachePeerHost", "peer" + net + ".test").put("forceGzip", true)
                    .put("alwaysBackSource", true).put("backupIP", "backup" + net)
                    .put("websocketProtocol", 21).put("websocketPort", 8443)
                    .put("httpProtocol", 17).put("httpPort", 8080));
        }
        optimization.put("multiplatforms", new JSONArray()
                .put(platform("mp.test", new JSONArray().put(rule(b64("^/api/.*"), 443, 22, 1, 2)))));
        JSONObject hosts = new JSONObject().put("pingHosts", new JSONArray().put("ping.test"))
                .put("detectUrls", new JSONArray().put("http://detect.test/"));
        // httpReadTimeout 15, authInterval 30 and checkInterval 10 are all in range, so none is
        // replaced by a fallback; the second antiHijackConfigs entry deliberately has no domain.
        return new JSONObject()
                .put("logPolicy", logPolicy("http://localhost:9/log", 1, 10))
                .put("optimizationPolicy", optimization)
                .put("antiHijackConfigs", new JSONArray()
                        .put(new JSONObject().put("domain", "a.test").put("cname", true)
                                .put("bypassIps", new JSONArray().put("127.0.0.2")))
                        .put(new JSONObject().put("cname", true)))
                .put("hijackCheckPolicy", new JSONObject().put("checkInterval", 10)
                        .put("domains", new JSONArray().put("d1.test").put("d2.test")))
                .put("netDiagnosisConfig", new JSONObject().put("manual", hosts).put("auto", new JSONObject()))
                .put("nodeProbeConfig", new JSONObject().put("domainNum", 5).put("initProbeTime", 2.5)
                        .put("maxProbeTime", 600))
                .put("abnAccess", "5/100/a")
                .put("ipDispatchUrl", "http://localhost:9/dispatch")
                .put("authUrl", "http://localhost:9/auth")
                .put("httpReadTimeout", 15)
                .put("authInterval", 30)
                .put("enableSDK", false)
                .put("netChangeAuth", true)
                .put("enableIPDispatch", true)
                .put("debug", true)
                .put("accesslogToUser", true);
    }

    @Test
    public void fullConfigurationGivesItsValues() throws Exception {
        AppConfig config = parser.parseAppConfig(fullConfig());

        assertEquals("http://localhost:9/dispatch", config.ipDispatchUrl);
        assertEquals(1, config.multiPlatforms.size());
        MultiPlatformConfig mp = config.multiPlatforms.get(0);
        assertEquals("mp.test", mp.domain);
        assertEquals("server.test", mp.serverHost);
        MultiPlatformConfig.UrlRule rule = mp.regexList.get(0);
        // The regular field was Base64 in the JSON and comes back decoded in rule.host.
        assertEquals("^/api/.*", rule.host);
        assertEquals(443, rule.port);
        String[] nets = {"wifi", "_2g", "_3g", "_4g", "_5g"};
        // Types 2 to 6 map onto wifi, _2g, _3g, _4g and _5g in that order, so type 4 reads the _3g
        // entry.
        for (int type = 2; type <= 6; type++) {
            CacheConfig cache = config.getCacheConfig(type);
            assertEquals("peer" + nets[type - 2] + ".test", cache.host);
            assertEquals("backup" + nets[type - 2], cache.backupIp);
            assertEquals(2, cache.compressionPolicy);
            assertEquals(4, cache.compressionType);
            assertTrue(cache.forceGzip && cache.alwaysBackSource);
            assertEquals(21, cache.websocketProtocol);
            assertEquals(8443, cache.websocketPort);
            assertEquals(17, cache.httpProtocol);
            assertEquals(8080, cache.httpPort);
        }
        assertEquals("5/100/a", config.abnAccess);
        // num becomes policy.retries and totalNum becomes batchSize, while sampleFrequency's
        // frequency 1 and base 10 become quota.used and quota.limit.
        assertEquals(20, config.policy.retries);
        assertEquals(200, config.policy.batchSize);
        assertEquals("http://localhost:9/log", config.policy.url);
        assertEquals(1, config.policy.quota.used);
        assertEquals(10, config.policy.quota.limit);
        assertTrue(ConfigValidator.isValidPatternSet(config.policy));
        assertTrue(config.debug);
        // With enableSDK false, both isEnabled and enableSdk are false while isUploadEnabled is
        // still true.
        assertFalse(config.isEnabled());
        assertTrue(config.isUploadEnabled());
        assertFalse(config.enableSdk);
        assertEquals(30, config.authInterval);
        assertTrue(config.netChangeAuth);
        assertTrue(config.enableIpDispatch);
        assertEquals(10, config.domainCheckConfig.interval);
        assertArrayEquals(new String[]{"d1.test", "d2.test"}, config.domainCheckConfig.domains);
        assertEquals("http://localhost:9/auth", config.authUrl);
        assertEquals(15, config.timeoutSeconds);
    }

    @Test
    public void missingAndOutOfRangeValuesTakeFallbacks() throws Exception {
        // An empty object shows the defaults: no timeout (-1), a 60-second auth interval, the SDK
        // enabled, and every optional list or object left null.
        AppConfig empty = parser.parseAppConfig(new JSONObject());
        assertEquals(-1, empty.timeoutSeconds);
        assertEquals(60, empty.authInterval);
        assertTrue(empty.enableSdk);
        assertFalse(empty.netChangeAuth || empty.enableIpDispatch || empty.debug || empty.isUploadEnabled());
        // abnAccess falls back to the same 0/-1 value that sanitizeRange gives for rejected
        // ranges.
        assertEquals("0/-1", empty.abnAccess);
        assertEquals("", empty.ipDispatchUrl);
        assertEquals("", empty.authUrl);
        assertNull(empty.multiPlatforms);
        assertNull(empty.domainCheckConfig);
        // No optimization policy: every type gets the cache config defaults.
        assertEquals("gateway.example", empty.getCacheConfig(5).host);

        // Zero is out of range for all three intervals, so the test expects -1, 60 and 30 instead.
        JSONObject json = fullConfig().put("httpReadTimeout", 0).put("authInterval", 0)
                .put("hijackCheckPolicy", new JSONObject().put("checkInterval", 0)
                        .put("domains", new JSONArray().put("d.test")));
        // Every wifi field here is out of range or empty and httpPort is missing, so each fallback
        // is checked at once.
        json.getJSONObject("optimizationPolicy").put("wifi", new JSONObject().put("compressionPolicy", 9)
                .put("compressionType", 0).put("cachePeerHost", "").put("websocketProtocol", 23)
                .put("websocketPort", 1).put("httpProtocol", 4));
        AppConfig config = parser.parseAppConfig(json);
        assertEquals(-1, config.timeoutSeconds);
        assertEquals(60, config.authInterval);
        assertEquals(30, config.domainCheckConfig.interval);
        CacheConfig wifi = config.getCacheConfig(2);
        // Traced: compressionPolicy 9 becomes 3, compressionType 0 becomes 1, and the empty peer
        // host becomes the vendor default. websocketProtocol 23 becomes 22, websocketPort 1
        // becomes 80, httpProtocol 4 becomes 17, and the missing httpPort becomes 80.
        assertEquals(3, wifi.compressionPolicy);
        assertEquals(1, wifi.compressionType);
        assertEquals("cache-peer.sdk-vendor.example", wifi.host);
        assertEquals(22, wifi.websocketProtocol);
        assertEquals(80, wifi.websocketPort);
        assertEquals(17, wifi.httpProtocol);
        assertEquals(80, wifi.httpPort);
        // A hijack policy with an empty domain list gives no domainCheckConfig at all.
        assertNull(parser.parseAppConfig(fullConfig().put("hijackCheckPolicy",
                new JSONObject().put("domains", new JSONArray()))).domainCheckConfig);

        // All three probe values are out of range: domainNum 0 gives burst 3, initProbeTime 0.5
        // gives rate 1.6, and maxProbeTime 3601 gives limit 120.
        NodeProbeConfig probe = parser.parseNodeProbeConfig(new JSONObject().put("domainNum", 0)
                .put("initProbeTime", 0.5).put("maxProbeTime", 3601));
        assertEquals(3, probe.burst);
        assertEquals(1.6f, probe.rate, 0f);
        assertEquals(120, probe.limit);

        AppConfig.AppConfigBuilder builder = new AppConfig.AppConfigBuilder();
        // The entry without a domain is dropped, leaving one config whose bypassIps become its
        // patterns.
        parser.applyAntiHijackConfigs(fullConfig().getJSONArray("antiHijackConfigs"), builder);
        assertEquals(1, builder.antiHijackConfigs.size());
        assertArrayEquals(new String[]{"127.0.0.2"}, builder.antiHijackConfigs.get(0).patterns);
        // The manual pingHosts become primaryList, and the empty auto object gives no autoPolicy.
        parser.applyNetDiagnosisConfig(fullConfig().getJSONObject("netDiagnosisConfig"), builder);
        assertEquals(List.of("ping.test"), builder.manualPolicy.primaryList);
        assertNull(builder.autoPolicy);
    }

    @Test
    public void invalidMultiPlatformsAndRegexRulesAreRejected() throws Exception {
        // Port 80, protocol 22, matchType 0 and method 1 form a valid rule; each rejected variant
        // below changes just one of them.
        JSONArray good = new JSONArray().put(rule(b64("x"), 80, 22, 0, 1));
        assertTrue(parser.parseMultiPlatformConfig(platform("mp.test", good)) != null);
        // An empty domain, an empty prefix, billingType 4 or a null regexList each reject the
        // whole platform.
        assertNull(parser.parseMultiPlatformConfig(platform("", good)));
        assertNull(parser.parseMultiPlatformConfig(platform("mp.test", good).put("prefix", "")));
        assertNull(parser.parseMultiPlatformConfig(platform("mp.test", good).put("billingType", 4)));
        assertNull(parser.parseMultiPlatformConfig(platform("mp.test", good).put("regexList", JSONObject.NULL)));

        // In order: an empty pattern, port 0, protocol 21, matchType 3, method 4 and a null
        // method; each must make parseRegexRule return null.
        List<JSONObject> badRules = new ArrayList<>();
        badRules.add(rule("", 80, 22, 0, 1));
        badRules.add(rule(b64("x"), 0, 22, 0, 1));
        badRules.add(rule(b64("x"), 80, 21, 0, 1));
        badRules.add(rule(b64("x"), 80, 22, 3, 1));
        badRules.add(rule(b64("x"), 80, 22, 0, 4));
        badRules.add(rule(b64("x"), 80, 22, 0, 1).put("method", JSONObject.NULL));
        JSONArray bad = new JSONArray();
        for (JSONObject r : badRules) {
            assertNull(AppConfigParser.parseRegexRule(r));
            bad.put(r);
        }
        // A platform whose rules are all rejected is itself rejected.
        assertNull(parser.parseMultiPlatformConfig(platform("mp.test", bad)));

        // All entries invalid still sets an empty list; an empty array leaves the builder as it is.
        AppConfig.AppConfigBuilder builder = new AppConfig.AppConfigBuilder();
        parser.applyMultiPlatforms(new JSONObject().put("multiplatforms", new JSONArray()), builder);
        assertNull(builder.multiPlatforms);
        parser.applyMultiPlatforms(new JSONObject().put("multiplatforms",
                new JSONArray().put(platform("mp.test", bad))), builder);
        assertTrue(builder.multiPlatforms.isEmpty());
    }

    @Test
    public void rejectedLogPolicyGivesDefault() throws Exception {
        // Each entry breaks one part: base 51, base 0, frequency 2 against base 10, an empty
        // report URL, and a null num.
        JSONObject[] rejected = {
                logPolicy("http://localhost:9/log", 1, 51),
                logPolicy("http://localhost:9/log", 1, 0),
                logPolicy("http://localhost:9/log", 2, 10),
                logPolicy("", 1, 10),
                logPolicy("http://localhost:9/log", 1, 10).put("num", JSONObject.NULL),
        };
        for (JSONObject policy : rejected) {
            AppConfig config = parser.parseAppConfig(fullConfig().put("logPolicy", policy));
            // A rejected policy is replaced whole by a default LogPolicy, which isValidPatternSet
            // then rejects too.
            assertTrue(config.policy.sameAs(new LogPolicy()));
            assertFalse(ConfigValidator.isValidPatternSet(config.policy));
        }
        // A null logPolicy is handled like a rejected one.
        assertTrue(parser.parseAppConfig(fullConfig().put("logPolicy", JSONObject.NULL)).policy.sameAs(new LogPolicy()));
    }

    @Test
    public void sanitizeRangeAndOptDecodedString() throws Exception {
        // Equal bounds such as 3/3 and a trailing third part such as /a are kept unchanged.
        for (String kept : new String[]{"5/100", "5/100/a", "0/-1", "3/3"}) {
            assertEquals(kept, AppConfigParser.sanitizeRange(kept));
        }
        // Null, empty, a single number, a negative first number, a first number above the second,
        // -2 as the second, and non-numbers all give 0/-1.
        for (String bad : new String[]{null, "", "5", "-1/5", "5/2", "3/-2", "a/b"}) {
            assertEquals("0/-1", AppConfigParser.sanitizeRange(bad));
        }

        JSONObject json = new JSONObject().put("k", b64("héllo")).put("bad", "%%%");
        // With decoding on, the Base64 value comes back as the UTF-8 text; with it off, the raw
        // stored string is returned.
        assertEquals("héllo", ConfigValidator.optDecodedString(json, "k", true));
        assertEquals(b64("héllo"), ConfigValidator.optDecodedString(json, "k", false));
        // Text that is not valid Base64 and a missing key both give an empty string, not null or
        // an exception.
        assertEquals("", ConfigValidator.optDecodedString(json, "bad", true));
        assertEquals("", ConfigValidator.optDecodedString(json, "missing", true));
    }

    @Test
    public void throwingParseIsReportedAndGivesNull() {
        final List<Throwable> reported = new ArrayList<>();
        // A recording stub replaces the singleton so the test can count what parseAppConfig
        // reports.
        CrashReporter.setInstance(new CrashReporter() {
            @Override
            public void report(Throwable throwable) {
                reported.add(throwable);
            }

            @Override
            public void report(Throwable throwable, String extra) {
            }

            @Override
            public void flush() {
            }
        });
        // A null object makes parsing fail with a NullPointerException; it is reported exactly
        // once and the method returns null instead of throwing.
        assertNull(parser.parseAppConfig(null));
        assertEquals(1, reported.size());
        assertSame(NullPointerException.class, reported.get(0).getClass());
    }
}
