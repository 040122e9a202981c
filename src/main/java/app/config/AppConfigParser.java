/*
 * Builds an AppConfig from a JSON configuration object by filling one AppConfig.AppConfigBuilder
 * field by field. A value that is absent or fails a ConfigValidator check falls back to a fixed
 * default. parseAppConfig drives the work: it reads top-level values itself and passes nested
 * objects and arrays to helpers. Some helpers write into the same builder, and others return a
 * value object that parseAppConfig stores. List parsers drop entries that fail validation, so one
 * bad entry does not reject the whole list. Failures in the log-policy and optimization-policy
 * sections are caught on the spot so the rest still parses, while any other Throwable is reported
 * to CrashReporter and turns the result into null.
 */
package app.config;

import app.crash.CrashReporter;

import app.crypto.InitResult;

import app.logging2.Logs;

import android.text.TextUtils;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no instance state beyond the constant keys, so one instance can parse any number of
 * configs, and concurrent calls share nothing mutable.
 */
public class AppConfigParser {
    /**
     * JSON member names read by the parsers below. Some pairs hold the same string (domainKey and
     * domainAltKey, backupIpKey and backupIpAltKey), so either constant of a pair reads the same
     * member.
     */
    public static final String httpReadTimeoutKey = "httpReadTimeout";
    public static final String logPolicyKey = "logPolicy";
    public static final String expiredTimeKey = "expiredTime";
    public static final String optimizationPolicyKey = "optimizationPolicy";
    public static final String showToastKey = "showToast";
    public static final String serviceTypeKey = "serviceType";
    public static final String filteredUrlRegexKey = "filteredUrlRegex";
    public static final String allowedUrlRegexKey = "allowedUrlRegex";
    public static final String deleteExifKey = "deleteExif";
    public static final String enableServerPushKey = "enableServerPush";
    public static final String packageSuffixKey = "packageSuffix";
    /**
     * Member names inside the optimizationPolicy object. applyOptimizationPolicy maps each to a
     * numeric network type id.
     */
    public static final String net3gKey = "_3g";
    public static final String net2gKey = "_2g";
    public static final String net4gKey = "_4g";
    public static final String net5gKey = "_5g";
    public static final String authKeyKey = "authKey";
    public static final String wifiKey = "wifi";
    public static final String picUrlRegexKey = "picUrlRegex";
    public static final String allowedUrlRegexTypeKey = "allowedUrlRegexType";
    public static final String resizeRateKey = "resizeRate";
    public static final String resizeUrlRegexKey = "resizeUrlRegex";
    public static final String authIntervalKey = "authInterval";
    public static final String antiAttackUrlRegexKey = "antiAttackUrlRegex";
    public static final String enableSdkKey = "enableSDK";
    public static final String filteredUrlRegexTypeKey = "filteredUrlRegexType";
    public static final String netChangeAuthKey = "netChangeAuth";
    public static final String manualKey = "manual";
    public static final String netDiagnosisConfigKey = "netDiagnosisConfig";
    public static final String autoKey = "auto";
    public static final String pingHostsKey = "pingHosts";
    public static final String trustedSelfSignedCertRegexKey = "trustedSelfSignedCertRegex";
    public static final String debugKey = "debug";
    public static final String detectUrlsKey = "detectUrls";
    public static final String antiHijackConfigsKey = "antiHijackConfigs";
    public static final String hijackCheckPolicyKey = "hijackCheckPolicy";
    public static final String accesslogToUserKey = "accesslogToUser";
    public static final String rejectUrlRegexKey = "rejectUrlRegex";
    public static final String passUrlRegexKey = "passUrlRegex";
    public static final String multiplatformsKey = "multiplatforms";
    public static final String bypassDnsHijackKey = "bypassDnsHijack";
    public static final String serverPushCacheTimeKey = "serverPushCacheTime";
    public static final String alwaysBackSourceKey = "alwaysBackSource";
    public static final String compressionTypeKey = "compressionType";
    public static final String compressionPolicyKey = "compressionPolicy";
    public static final String forceGzipKey = "forceGzip";
    public static final String cachePeerHostKey = "cachePeerHost";
    public static final String websocketProtocolKey = "websocketProtocol";
    public static final String websocketPortKey = "websocketPort";
    public static final String httpProtocolKey = "httpProtocol";
    public static final String httpPortKey = "httpPort";
    public static final String domainKey = "domain";
    public static final String cnameKey = "cname";
    public static final String bypassIpsKey = "bypassIps";
    public static final String domainAltKey = "domain";
    public static final String prefixKey = "prefix";
    public static final String billingTypeKey = "billingType";
    public static final String backupIpKey = "backupIP";
    public static final String regexListKey = "regexList";
    public static final String portKey = "port";
    public static final String regularKey = "regular";
    public static final String contentMd5Key = "contentMD5";
    public static final String enableAnrCheckKey = "enableANRCheck";
    public static final String abnAccessKey = "abnAccess";
    public static final String dnsFreshKey = "DNSFresh";

    public static final String ipDispatchUrlKey = "ipDispatchUrl";

    public static final String authUrlKey = "authUrl";

    public static final String enableSwitchProtocolKey = "enableSwitchProtocol";
    public static final String logsSampleKey = "logsSample";
    public static final String backupIpAltKey = "backupIP";
    public static final String methodKey = "method";
    public static final String numKey = "num";
    public static final String totalNumKey = "totalNum";
    public static final String reportUrlKey = "reportUrl";
    public static final String checkIntervalKey = "checkInterval";
    public static final String baseKey = "base";
    public static final String sampleFrequencyKey = "sampleFrequency";
    public static final String exceptionWatchKey = "exceptionWatch";
    public static final String enableIpDispatchKey = "enableIPDispatch";
    public static final String initProbeTimeKey = "initProbeTime";
    public static final String maxProbeTimeKey = "maxProbeTime";
    public static final String protocolKey = "protocol";
    public static final String domainsKey = "domains";
    public static final String nodeProbeConfigKey = "nodeProbeConfig";
    public static final String domainNumKey = "domainNum";
    public static final String frequencyKey = "frequency";
    public static final String serverHostKey = "serverHost";
    public static final String matchTypeKey = "matchType";
    public static final String TAG = Logs.getTagFor("");

    public AppConfigParser() {
    }

    /**
     * Thrown by applyLogPolicy when the log policy is present and well formed JSON but breaks a
     * value rule. parseAppConfig catches it with every other exception from that step and installs
     * a default LogPolicy.
     */
    public static class LogPolicyException extends Exception {
        private static final long serialVersionUID = -4806378883580376055L;

        public LogPolicyException(String message) {
            super(message);
        }
    }

    /**
     * Returns the built AppConfig, or null when anything throws. A null json also ends here,
     * because the first read through it throws, and the Throwable is reported before null is
     * returned.
     */
    public AppConfig parseAppConfig(JSONObject json) {
        try {

            AppConfig.AppConfigBuilder builder = new AppConfig.AppConfigBuilder();
            // No JSON key sets enabled, so every AppConfig built here starts with it false.
            builder.enabled = false;

            // contentMd5 replaces the builder's value only when the decoded string is non-empty.
            // Unlike the regex reads below, this call passes false as the third argument.
            String contentMd5 = ConfigValidator.optDecodedString(json, contentMd5Key, false);
            if (!TextUtils.isEmpty(contentMd5)) {
                builder.contentMd5 = contentMd5;
            }

            long expectedEnd = json.optLong(expiredTimeKey, 0L);
            // An expiry absent from the JSON or rejected by isValidExpiry is stored as 0.
            builder.expiredTime = ConfigValidator.isValidExpiry(expectedEnd) ? expectedEnd : 0L;

            int serviceType = json.optInt(serviceTypeKey, 0);
            // A serviceType rejected by isValidRange0to3Alt is stored as 0, the same as when the
            // key is absent.
            builder.serviceType = ConfigValidator.isValidRange0to3Alt(serviceType) ? serviceType : 0;

            builder.showToast = json.optBoolean(showToastKey, false);


            int timeout = json.optInt(httpReadTimeoutKey, -1);
            // -1 marks an unset timeout. An absent key and a value rejected by isValidDelaySeconds
            // both store -1.
            builder.timeoutSeconds = ConfigValidator.isValidDelaySeconds(timeout) ? timeout : -1;

            builder.deleteExif = json.optBoolean(deleteExifKey, true);
            builder.enableServerPush = json.optBoolean(enableServerPushKey, false);
            String packageSuffix = optStringOrNull(json, packageSuffixKey, "");
            // optStringOrNull returns null when the key is absent or JSON null, and null is
            // normalized to "" here.
            builder.packageSuffix = packageSuffix == null ? "" : packageSuffix;

            // applyLogPolicy throws on a missing object, a missing required member or a rule
            // violation. The catch replaces the log policy with a default-constructed LogPolicy
            // instead of leaving a partial one.
            try {
                JSONObject logPolicyJSONObject = json.optJSONObject(logPolicyKey);
                applyLogPolicy(logPolicyJSONObject, builder);
            } catch (Exception e) {
                builder.logPolicy = new LogPolicy();
            }

            try {
                // getBoolean throws when the key is missing or not a boolean, and in that case the
                // builder keeps its own enableIpDispatch value.
                builder.enableIpDispatch = json.getBoolean(enableIpDispatchKey);
            } catch (JSONException ignore) {
            }

            // Both calls share one try. A missing optimizationPolicy makes applyOptimizationPolicy
            // throw, which also skips applyMultiPlatforms, so cache configs and multi-platform
            // rules both stay at builder defaults.
            JSONObject optimizationPolicyJSONObject = json.optJSONObject(optimizationPolicyKey);
            try {
                applyOptimizationPolicy(optimizationPolicyJSONObject, builder);
                applyMultiPlatforms(optimizationPolicyJSONObject, builder);
            } catch (Exception ignore) {
            }

            // Each decoded regex overwrites the builder's value only when non-empty. Otherwise the
            // builder default stands.
            String allowedUrlRegex = ConfigValidator.optDecodedString(json, allowedUrlRegexKey, true);
            if (!TextUtils.isEmpty(allowedUrlRegex)) {
                builder.allowedUrlRegex = allowedUrlRegex;
            }
            String filteredUrlRegex = ConfigValidator.optDecodedString(json, filteredUrlRegexKey, true);
            if (!TextUtils.isEmpty(filteredUrlRegex)) {
                builder.filteredUrlRegex = filteredUrlRegex;
            }
            // The regex type is touched only when its key exists. A present but non-numeric or
            // rejected value becomes 2, and an absent key leaves the builder default.
            if (json.has(allowedUrlRegexTypeKey)) {
                int regexType = json.optInt(allowedUrlRegexTypeKey, 2);
                builder.allowedUrlRegexType = ConfigValidator.isValidLevel0to2(regexType) ? regexType : 2;
            }
            if (json.has(filteredUrlRegexTypeKey)) {
                int regexType = json.optInt(filteredUrlRegexTypeKey, 2);
                builder.filteredUrlRegexType = ConfigValidator.isValidLevel0to2(regexType) ? regexType : 2;
            }
            String originalAuthKey = optStringOrNull(json, authKeyKey, "");
            builder.authKey = originalAuthKey == null ? "" : originalAuthKey;
            // resizeRate is stored as the raw string with no validation, and it is "" when absent.
            builder.resizeRate = json.optString(resizeRateKey, "");
            String picUrlRegex = ConfigValidator.optDecodedString(json, picUrlRegexKey, true);
            if (!TextUtils.isEmpty(picUrlRegex)) {
                builder.picUrlRegex = picUrlRegex;
            }
            String resizeUrlRegex = ConfigValidator.optDecodedString(json, resizeUrlRegexKey, true);
            if (!TextUtils.isEmpty(resizeUrlRegex)) {
                builder.resizeUrlRegex = resizeUrlRegex;
            }

            int authInterval = json.optInt(authIntervalKey, 60);
            // An authInterval absent from the JSON or rejected by isValidIntervalMinutes becomes
            // 60.
            builder.authInterval = ConfigValidator.isValidIntervalMinutes(authInterval) ? authInterval : 60;
            String antiAttackUrlRegex = ConfigValidator.optDecodedString(json, antiAttackUrlRegexKey, true);
            // Unlike the other regex fields, antiAttackUrlRegex is always assigned, and it is ""
            // when the decoded value is empty.
            builder.antiAttackUrlRegex = TextUtils.isEmpty(antiAttackUrlRegex) ? "" : antiAttackUrlRegex;
            builder.enableSdk = json.optBoolean(enableSdkKey, true);
            builder.netChangeAuth = json.optBoolean(netChangeAuthKey, false);
            int serverPushCacheTime = json.optInt(serverPushCacheTimeKey, 60);
            // The fallback of 60 applies both when the key is absent and when isValidDaySeconds
            // rejects the value.
            builder.serverPushCacheTime = ConfigValidator.isValidDaySeconds(serverPushCacheTime) ? serverPushCacheTime : 60;
            JSONObject netDiagnosisConfigJSONObject = json.optJSONObject(netDiagnosisConfigKey);
            if (netDiagnosisConfigJSONObject != null) {
                applyNetDiagnosisConfig(netDiagnosisConfigJSONObject, builder);
            }
            JSONArray antiHijackConfigs = json.optJSONArray(antiHijackConfigsKey);
            // The anti-hijack list is replaced only when InitResult.hasItems accepts the array.
            // Otherwise the builder keeps its own list.
            if (InitResult.hasItems(antiHijackConfigs)) {
                applyAntiHijackConfigs(antiHijackConfigs, builder);
            }
            JSONObject hijackCheckPolicyJSONObject = json.optJSONObject(hijackCheckPolicyKey);
            if (hijackCheckPolicyJSONObject != null) {
                // Parsed as a DomainCheckConfig. The result is stored as is, so the field becomes
                // null when the domains array is missing or empty.
                DomainCheckConfig domainCheckConfig = parseDomainCheckConfig(hijackCheckPolicyJSONObject);
                builder.domainCheckConfig = domainCheckConfig;
            }
            builder.debug = json.optBoolean(debugKey, false);
            builder.accesslogToUser = json.optBoolean(accesslogToUserKey, false);
            String rejectUrlRegex = ConfigValidator.optDecodedString(json, rejectUrlRegexKey, true);
            if (!TextUtils.isEmpty(rejectUrlRegex)) {
                builder.rejectUrlRegex = rejectUrlRegex;
            }
            String passUrlRegex = ConfigValidator.optDecodedString(json, passUrlRegexKey, true);
            if (!TextUtils.isEmpty(passUrlRegex)) {
                builder.passUrlRegex = passUrlRegex;
            }
            String trustedSelfSignedCertRegex = ConfigValidator.optDecodedString(json, trustedSelfSignedCertRegexKey, true);
            if (!TextUtils.isEmpty(trustedSelfSignedCertRegex)) {
                builder.trustedSelfSignedCertRegex = trustedSelfSignedCertRegex;
            }
            builder.bypassDnsHijack = json.optBoolean(bypassDnsHijackKey, true);


            JSONObject nodeProbeConfig = json.optJSONObject(nodeProbeConfigKey);
            if (nodeProbeConfig != null) {
                builder.nodeProbeConfig = parseNodeProbeConfig(nodeProbeConfig);
            } else {
                // These values equal the per-field fallbacks in parseNodeProbeConfig, so an absent
                // object and an object whose fields are all out of range give the same probe
                // settings.
                builder.nodeProbeConfig = new NodeProbeConfig(3, 1.6f, 120);

            }
            builder.exceptionWatch = json.optBoolean(exceptionWatchKey, true);
            builder.logsSample = json.optBoolean(logsSampleKey, false);
            builder.enableAnrCheck = json.optBoolean(enableAnrCheckKey, false);
            String abnAccess = ConfigValidator.optDecodedString(json, abnAccessKey, false);
            // sanitizeRange turns an absent or malformed range into "0/-1", so abnAccess is never
            // null.
            builder.abnAccess = sanitizeRange(abnAccess);
            builder.dnsFresh = json.optBoolean(dnsFreshKey, false);

            // Both URLs are taken as plain strings without validation, with "" when absent.
            builder.authUrl = json.optString(authUrlKey, "");
            builder.ipDispatchUrl = json.optString(ipDispatchUrlKey, "");
            builder.enableSwitchProtocol = json.optBoolean(enableSwitchProtocolKey, true);

            return new AppConfig(builder);
        } catch (Throwable t) {
            CrashReporter.getInstance().report(t);
        }
        return null;
    }

    /**
     * Builds five CacheConfigs keyed by network type id. A missing per-network object still yields
     * a CacheConfig built from the builder defaults, so a non-null policy always gives all five
     * entries. The JSONException for a null object is what parseAppConfig relies on to skip this
     * section.
     */
    public final void applyOptimizationPolicy(JSONObject optimizationPolicyJSONObject, AppConfig.AppConfigBuilder builder) throws JSONException {
        if (optimizationPolicyJSONObject == null) {
            throw new JSONException("Optimize policy JSONObject can't be null");
        }

        // Network type ids: wifi 2, 2G 3, 3G 4, 4G 5, 5G 6
        SparseArray<CacheConfig> cacheConfigs = new SparseArray<CacheConfig>();
        // Each parsed config goes into the array under its own type field, which parseCacheConfig
        // copies from the id passed here (3 for 2G in this line).
        CacheConfig _2gCacheConfig = parseCacheConfig(3, optimizationPolicyJSONObject.optJSONObject(net2gKey));
        cacheConfigs.put(_2gCacheConfig.type, _2gCacheConfig);
        CacheConfig _3gCacheConfig = parseCacheConfig(4, optimizationPolicyJSONObject.optJSONObject(net3gKey));
        cacheConfigs.put(_3gCacheConfig.type, _3gCacheConfig);
        CacheConfig _4gCacheConfig = parseCacheConfig(5, optimizationPolicyJSONObject.optJSONObject(net4gKey));
        cacheConfigs.put(_4gCacheConfig.type, _4gCacheConfig);
        CacheConfig _5gCacheConfig = parseCacheConfig(6, optimizationPolicyJSONObject.optJSONObject(net5gKey));
        cacheConfigs.put(_5gCacheConfig.type, _5gCacheConfig);
        CacheConfig wifiConfig = parseCacheConfig(2, optimizationPolicyJSONObject.optJSONObject(wifiKey));
        cacheConfigs.put(wifiConfig.type, wifiConfig);
        builder.setCacheConfigs(cacheConfigs);
    }


    /**
     * Leaves the builder untouched when the object or its array is absent or empty. Otherwise it
     * always calls setMultiPlatforms, even with an empty list when every entry fails validation.
     */
    public final void applyMultiPlatforms(JSONObject object, AppConfig.AppConfigBuilder builder) {
        if (object == null) {
            return;
        }
        JSONArray platformsArray = object.optJSONArray(multiplatformsKey);
        if (platformsArray == null || platformsArray.length() == 0) {
            return;
        }
        ArrayList<MultiPlatformConfig> multiPlatforms = new ArrayList<MultiPlatformConfig>();
        for (int i = 0; i < platformsArray.length(); i++) {
            JSONObject element = platformsArray.optJSONObject(i);
            MultiPlatformConfig mp = parseMultiPlatformConfig(element);
            if (mp != null) {
                multiPlatforms.add(mp);
            }
        }
        builder.setMultiPlatforms(multiPlatforms);

    }

    /**
     * Accepts an entry only with a non-empty domain and prefix, a billingType that passes
     * isValidRange0to3, and at least one valid URL rule. backupIp and serverHost are not validated
     * and are null when their keys are absent.
     */
    public final MultiPlatformConfig parseMultiPlatformConfig(JSONObject object) {
        if (object == null) {
            return null;
        }
        int billingType = object.optInt(billingTypeKey, 0);
        String domain = optStringOrNull(object, domainAltKey, "");
        String prefix = optStringOrNull(object, prefixKey, "");
        String backupIp = optStringOrNull(object, backupIpKey, "");
        String serverHost = optStringOrNull(object, serverHostKey, "");
        // A missing regexList yields null, and a list whose rules all fail yields an empty list.
        // The check below rejects the platform in both cases.
        List<MultiPlatformConfig.UrlRule> regexList = parseRegexRules(object.optJSONArray(regexListKey));

        if (TextUtils.isEmpty(domain)
                || TextUtils.isEmpty(prefix)
                || !ConfigValidator.isValidRange0to3(billingType)
                || regexList == null || regexList.isEmpty()) {
            return null;
        }

        return new MultiPlatformConfig(domain, prefix, billingType, backupIp,serverHost, regexList);
    }

    /**
     * Returns null only for a missing array. Otherwise it returns the rules that parseRegexRule
     * accepts, in array order, which may be an empty list.
     */
    public final List<MultiPlatformConfig.UrlRule> parseRegexRules(JSONArray array) {
        if (array == null) {
            return null;
        }
        ArrayList<MultiPlatformConfig.UrlRule> regexList = new ArrayList<MultiPlatformConfig.UrlRule>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject element = array.optJSONObject(i);
            MultiPlatformConfig.UrlRule rule = parseRegexRule(element);
            if (rule != null) {
                regexList.add(rule);
            }
        }
        return regexList;
    }

    /**
     * All five members must be present and valid, or the rule is dropped. For example,
     * {"regular":"x","port":0,...} returns null because port must be above 0, and a missing port
     * defaults to -1 and fails the same test.
     */
    public static MultiPlatformConfig.UrlRule parseRegexRule(JSONObject object) {
        if (object == null) {
            return null;
        }

        String regular = ConfigValidator.optDecodedString(object, regularKey, true);
        int port = object.optInt(portKey, -1);
        int protocol = object.optInt(protocolKey, -1);
        int matchType = object.optInt(matchTypeKey, -1);
        int method = object.optInt(methodKey, -1);

        if (TextUtils.isEmpty(regular)
                || port <= 0
                || !ConfigValidator.isValidCode22(protocol)
                || !ConfigValidator.isValidRange0to2(matchType)
                || !ConfigValidator.isValidRange1to3Alt(method)) {
            return null;
        }

        return new MultiPlatformConfig.UrlRule(regular, port, protocol, matchType, method);
    }

    public final CacheConfig parseCacheConfig(int type, JSONObject jo) {
        // The builder starts from its own defaults for the given type. Every field not overwritten
        // below keeps that default.
        CacheConfig.CacheConfigBuilder cacheConfigBuilder = new CacheConfig.CacheConfigBuilder(type);

        // The do/while(false) lets a null object break straight to the return, giving a
        // CacheConfig that carries only the type and builder defaults.
        do {
            if (jo == null) {
                break;
            }
            int compressionPolicy = jo.optInt(compressionPolicyKey, 3);
            // Out-of-range values fall back individually: compressionPolicy to 3, compressionType to 1.
            cacheConfigBuilder.compressionPolicy = ConfigValidator.isValidRange1to3(compressionPolicy) ? compressionPolicy : 3;
            int compressionType = jo.optInt(compressionTypeKey, 1);
            cacheConfigBuilder.compressionType = ConfigValidator.isValidRange1to5(compressionType) ? compressionType : 1;
            // A missing, JSON null or empty cachePeerHost all end as the fixed fallback host.
            String host = optStringOrNull(jo, cachePeerHostKey, "cache-peer.sdk-vendor.example");
            cacheConfigBuilder.host = TextUtils.isEmpty(host) ? "cache-peer.sdk-vendor.example" : host;
            cacheConfigBuilder.forceGzip = jo.optBoolean(forceGzipKey, false);
            cacheConfigBuilder.alwaysBackSource = jo.optBoolean(alwaysBackSourceKey, false);
            String backupIp = optStringOrNull(jo, backupIpKey, "");
            // backupIp is never null in the built config, because absent or JSON null becomes "".
            cacheConfigBuilder.backupIp = (backupIp == null ? "" : backupIp);
            int websocketProtocol = jo.optInt(websocketProtocolKey, -1);
            int websocketPort = jo.optInt(websocketPortKey, -1);

            // The websocket pair is applied only together. Both values must be present, and the
            // first must pass isValidCode21or22. Otherwise the builder keeps its own
            // websocketProtocol and websocketPort.
            if (websocketProtocol != -1 && ConfigValidator.isValidCode21or22(websocketProtocol)
                    && websocketPort != -1) {
                cacheConfigBuilder.websocketProtocol = websocketProtocol;
                cacheConfigBuilder.websocketPort = websocketPort;
            }

            int httpProtocol = jo.optInt(httpProtocolKey, -1);
            int httpPort = jo.optInt(httpPortKey, -1);

            // Same all-or-nothing rule for the HTTP pair: httpProtocol and httpPort change only when
            // both are present and the first passes isValidCode4or17.
            if (httpProtocol != -1 && ConfigValidator.isValidCode4or17(httpProtocol)
                    && httpPort != -1) {
                cacheConfigBuilder.httpProtocol = httpProtocol;
                cacheConfigBuilder.httpPort = httpPort;
            }
        } while (false);
        return new CacheConfig(cacheConfigBuilder);
    }

    // Accepts "min/max" (max -1 means unbounded); anything else falls back to "0/-1".
    public static String sanitizeRange(String range) {
        boolean invalid;
        try {
            if (!TextUtils.isEmpty(range)) {
                // Worked cases: "5/10" keeps min 5 and max 10 and is returned unchanged. "3/-1" is
                // valid as unbounded. "10/5" fails min > max, and "-1/4" fails min < 0. "a/4"
                // throws NumberFormatException, which the catch turns into invalid. All invalid
                // cases return "0/-1".
                String[] split = range.split("/");
                // Only the first two parts are checked. "1/2/3" passes and is returned whole,
                // third part included.
                if (split.length >= 2) {
                    int min = Integer.parseInt(split[0]);
                    int max = Integer.parseInt(split[1]);
                    invalid = min < 0 || max < -1 || (max != -1 && min > max);
                } else {
                    invalid = true;
                }
            } else {
                invalid = true;
            }
        } catch (Exception e) {
            invalid = true;
        }
        return invalid ? "0/-1" : range;
    }

    /**
     * Returns null only when both arrays are absent. An empty array still counts as present, so
     * {"pingHosts":[]} yields a policy with an empty ping list and null detect URLs. The object
     * must be non-null, which both callers check before calling.
     */
    public final HijackCheckPolicy parseHijackCheckPolicy(JSONObject jsonObject) {

        List<String> pingHosts = null;
        List<String> detectUrls = null;
        JSONArray pingHostsArray = jsonObject.optJSONArray(pingHostsKey);
        if (pingHostsArray != null) {
            pingHosts = InitResult.toStringList(pingHostsArray);
        }
        JSONArray detectUrlsArray = jsonObject.optJSONArray(detectUrlsKey);
        if (detectUrlsArray != null) {
            detectUrls = InitResult.toStringList(detectUrlsArray);
        }

        if (pingHosts == null && detectUrls == null) {
            return null;
        }
        return new HijackCheckPolicy(pingHosts, detectUrls);
    }

    /**
     * An interval rejected by isValidPollSeconds, or absent, becomes 30. The config exists only
     * when the domains conversion succeeds with at least one entry. A JSONException from the
     * conversion is swallowed and leads to null.
     */
    public final DomainCheckConfig parseDomainCheckConfig(JSONObject jo) {

        int interval = jo.optInt(checkIntervalKey, 30);
        int actualInterval = ConfigValidator.isValidPollSeconds(interval) ? interval : 30;

        String[] domains = null;
        try {
            domains = InitResult.toStringArray(jo.optJSONArray(domainsKey));

        } catch (JSONException ignored) {
        }
        if (domains != null && domains.length != 0) {
            return new DomainCheckConfig(actualInterval, domains);
        }

        return null;
    }

    /**
     * Each field is clamped on its own by replacing, not limiting, an out-of-range value. For
     * example, domainNum 0 becomes 3, initProbeTime 12.5 becomes 1.6, and maxProbeTime 3600 is
     * kept because the bound is inclusive. Non-numeric values also fall to the defaults through
     * optInt and optDouble.
     */
    public final NodeProbeConfig parseNodeProbeConfig(JSONObject object) {
        int domainNum = object.optInt(domainNumKey, 3);
        // The float default is widened to double for optDouble, and the result is narrowed back to
        // float.
        float initialProbeTime = (float) object.optDouble(initProbeTimeKey, 1.6f);
        int maxProbeTime = object.optInt(maxProbeTimeKey, 120);
        int actualDomainNum = (domainNum < 1 || domainNum > 100) ? 3 : domainNum;
        float actualInitialProbeTime = (initialProbeTime < 1.0f || initialProbeTime > 10.0f) ? 1.6f : initialProbeTime;
        int actualMaxProbeTime = (maxProbeTime < 1 || maxProbeTime > 3600) ? 120 : maxProbeTime;

        return new NodeProbeConfig(actualDomainNum, actualInitialProbeTime, actualMaxProbeTime);
    }

    /**
     * Every member is required: reportUrl, num, totalNum and sampleFrequency with frequency and
     * base. The get* calls throw JSONException when any is missing or of the wrong type. num and
     * totalNum are taken without range checks. Nothing is written to the builder unless all checks
     * pass.
     */
    public final void applyLogPolicy(JSONObject logPolicyJsonObject, AppConfig.AppConfigBuilder builder)
            throws JSONException, LogPolicyException {
        if (logPolicyJsonObject == null) {
            throw new JSONException("Log policy JSONObject can't be null");
        }
        String reportUrl = logPolicyJsonObject.getString(reportUrlKey);
        int num = logPolicyJsonObject.getInt(numKey);
        int totalNum = logPolicyJsonObject.getInt(totalNumKey);
        if (TextUtils.isEmpty(reportUrl)) {
            throw new LogPolicyException("Invalid log policy, empty reportUrl: " + logPolicyJsonObject);
        }

        JSONObject sampleFrequencyJsonObject = logPolicyJsonObject.getJSONObject(sampleFrequencyKey);
        int frequency = sampleFrequencyJsonObject.getInt(frequencyKey);
        int base = sampleFrequencyJsonObject.getInt(baseKey);
        // frequency must be exactly 1 and base must be from 1 to 50 inclusive. For example, base
        // 50 passes, while base 0, base 51 or frequency 2 throws.
        if ((frequency != 1 || 1 > base || base > 50)) {
            throw new LogPolicyException("Invalid log sample policy: " + sampleFrequencyJsonObject
                    + ", should frequency:[1], base:[1,50]");
        }


        LogPolicy logPolicy = new LogPolicy(num, totalNum,
                reportUrl, new LogPolicy.SampleFrequency(frequency, base));
        builder.setLogPolicy(logPolicy);
    }

    /**
     * Keeps, in array order, only the entries that parseDomainInfo accepts. It always calls
     * setAntiHijackConfigs, even with an empty list when every entry is rejected.
     */
    public final void applyAntiHijackConfigs(JSONArray antiHijackConfigs, AppConfig.AppConfigBuilder builder) {
        ArrayList<DomainInfo> antiHijackList = new ArrayList<DomainInfo>();
        DomainInfo target = null;
        for (int idx = 0; idx < antiHijackConfigs.length(); idx++) {
            JSONObject domainDetectConfigJsonObject = antiHijackConfigs.optJSONObject(idx);
            DomainInfo domainInfo = parseDomainInfo(domainDetectConfigJsonObject);
            if (domainInfo != null) {
                antiHijackList.add(domainInfo);
                if (TextUtils.equals(domainInfo.name, "auth.sdk-vendor.example")) {
                    target = domainInfo;
                }
            }
        }
        if (target != null) {
            TextUtils.join(",", target.patterns);
        }
        builder.setAntiHijackConfigs(antiHijackList);
    }

    /**
     * A domain is required: missing, JSON null or empty returns null. cname defaults to false. ips
     * stays null when the bypassIps conversion throws a JSONException.
     */
    public final DomainInfo parseDomainInfo(JSONObject domainDetectConfigJsonObject) {
        if (domainDetectConfigJsonObject == null) {
            return null;
        }
        boolean cname = domainDetectConfigJsonObject.optBoolean(cnameKey, false);
        String domain = optStringOrNull(domainDetectConfigJsonObject, domainKey, "");
        JSONArray bypassIpsJA = domainDetectConfigJsonObject.optJSONArray(bypassIpsKey);

        String[] ips = null;
        try {
            ips = InitResult.toStringArray(bypassIpsJA);
        } catch (JSONException ignored) {
        }
        if (TextUtils.isEmpty(domain)) {
            return null;
        }
        return new DomainInfo(domain, cname, ips);
    }

    /**
     * isNull is true both for a missing key and for JSON null, so both return null. Callers turn
     * null into "" or their own default. A present value is returned through optString, converted
     * to a string.
     */
    public String optStringOrNull(JSONObject object, String key, String defaultValue) {
        if (object.isNull(key)) {
            return null;
        }
        return object.optString(key, defaultValue);
    }

    /**
     * Manual and auto policies are set independently, each only when its sub-object exists. A
     * setter can still receive null when parseHijackCheckPolicy finds neither pingHosts nor
     * detectUrls.
     */
    public final void applyNetDiagnosisConfig(JSONObject netDiagnosisConfigJSONObject, AppConfig.AppConfigBuilder builder) {
        JSONObject manualJSONObject = netDiagnosisConfigJSONObject.optJSONObject(manualKey);

        if (manualJSONObject != null) {
            builder.setManualPolicy(parseHijackCheckPolicy(manualJSONObject));
        }
        JSONObject autoJSONObject = netDiagnosisConfigJSONObject.optJSONObject(autoKey);
        if (autoJSONObject != null) {
            builder.setAutoPolicy(parseHijackCheckPolicy(autoJSONObject));
        }
    }


}
