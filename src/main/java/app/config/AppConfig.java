/*
 * Keeps a fixed set of server settings: the public fields of AppConfigBuilder are filled first,
 * and then the AppConfig constructor copies only some of them. Builder fields that the constructor
 * never reads, such as the URL regexes, hijack policies and node probe config, cannot be reached
 * through AppConfig. The final fields pin each reference, but the list and the SparseArray are the
 * builder's own objects, so they should be complete before construction and left unchanged
 * afterwards.
 */
package app.config;

import android.util.SparseArray;

import java.util.List;

/**
 * The server's configuration as AppConfigParser builds it; holds what the SDK reads.
 */
public class AppConfig {

    public final String ipDispatchUrl;

    public final List<MultiPlatformConfig> multiPlatforms;

    public final SparseArray<CacheConfig> cacheConfigs;

    public final String abnAccess;

    public final LogPolicy policy;

    public final boolean debug;

    public final boolean enabled;

    public final boolean accesslogToUser;

    public final boolean enableSdk;

    public final int authInterval;

    public final boolean netChangeAuth;

    public final boolean enableIpDispatch;

    public final DomainCheckConfig domainCheckConfig;

    public final String authUrl;

    public final int timeoutSeconds;

    /**
     * Copies references, not contents: a later change to the builder's cacheConfigs or
     * multiPlatforms shows up here, while later changes to scalar builder fields do not. The
     * builder's logPolicy becomes the policy field.
     */
    public AppConfig(AppConfigBuilder builder) {
        this.ipDispatchUrl = builder.ipDispatchUrl;
        this.multiPlatforms = builder.multiPlatforms;
        this.cacheConfigs = builder.cacheConfigs;
        this.abnAccess = builder.abnAccess;
        this.policy = builder.logPolicy;
        this.debug = builder.debug;
        this.enabled = builder.enabled;
        this.accesslogToUser = builder.accesslogToUser;
        this.enableSdk = builder.enableSdk;
        this.authInterval = builder.authInterval;
        this.netChangeAuth = builder.netChangeAuth;
        this.enableIpDispatch = builder.enableIpDispatch;
        this.domainCheckConfig = builder.domainCheckConfig;
        this.authUrl = builder.authUrl;
        this.timeoutSeconds = builder.timeoutSeconds;
    }

    /**
     * The cache config of a network type (wifi 2, 2G 3, 3G 4, 4G 5, 5G 6); builder defaults for
     * a type the configuration does not hold.
     */
    public CacheConfig getCacheConfig(int networkType) {
        // A new CacheConfig is created on every call, even when the key is present, because the
        // default argument is evaluated before get runs. A miss stores nothing, so two lookups of
        // an absent type 5 return two different CacheConfig(5) objects.
        return cacheConfigs.get(networkType, new CacheConfig(networkType));
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Upload permission is read from accesslogToUser; there is no separate upload field.
     */
    public boolean isUploadEnabled() {
        return accesslogToUser;
    }

    /**
     * A mutable holder whose fields are set directly or through the setters; nothing checks that a
     * field was set, so unset fields keep Java defaults (null, false, 0).
     */
    public static class AppConfigBuilder {
        public boolean enabled;
        public String contentMd5;
        public long expiredTime;
        public int serviceType;
        public boolean showToast;
        public int timeoutSeconds;
        public boolean deleteExif;
        public boolean enableServerPush;
        public String packageSuffix;
        public LogPolicy logPolicy;
        public boolean enableIpDispatch;
        /**
         * Starts as an empty SparseArray, so a built config can answer getCacheConfig without any
         * entries; setCacheConfigs replaces this object rather than merging into it.
         */
        public SparseArray<CacheConfig> cacheConfigs = new SparseArray<CacheConfig>();
        /**
         * Stays null until setMultiPlatforms is called, and AppConfig copies that null as it is.
         */
        public List<MultiPlatformConfig> multiPlatforms;
        public String allowedUrlRegex;
        public String filteredUrlRegex;
        public int allowedUrlRegexType;
        public int filteredUrlRegexType;
        public String authKey;
        public String resizeRate;
        public String picUrlRegex;
        public String resizeUrlRegex;
        public int authInterval;
        public String antiAttackUrlRegex;
        public boolean enableSdk;
        public boolean netChangeAuth;
        public int serverPushCacheTime;
        public HijackCheckPolicy manualPolicy;
        public HijackCheckPolicy autoPolicy;
        public List<DomainInfo> antiHijackConfigs;
        public DomainCheckConfig domainCheckConfig;
        public boolean debug;
        public boolean accesslogToUser;
        public String rejectUrlRegex;
        public String passUrlRegex;
        public String trustedSelfSignedCertRegex;
        public boolean bypassDnsHijack;
        public NodeProbeConfig nodeProbeConfig;
        public boolean exceptionWatch;
        public boolean logsSample;
        public boolean enableAnrCheck;
        public String abnAccess;
        public boolean dnsFresh;
        public String authUrl;
        public String ipDispatchUrl;
        public boolean enableSwitchProtocol;

        public void setLogPolicy(LogPolicy logPolicy) {
            this.logPolicy = logPolicy;
        }

        public void setCacheConfigs(SparseArray<CacheConfig> cacheConfigs) {
            this.cacheConfigs = cacheConfigs;
        }

        public void setMultiPlatforms(List<MultiPlatformConfig> multiPlatforms) {
            this.multiPlatforms = multiPlatforms;
        }

        public void setManualPolicy(HijackCheckPolicy manualPolicy) {
            this.manualPolicy = manualPolicy;
        }

        public void setAutoPolicy(HijackCheckPolicy autoPolicy) {
            this.autoPolicy = autoPolicy;
        }

        public void setAntiHijackConfigs(List<DomainInfo> antiHijackConfigs) {
            this.antiHijackConfigs = antiHijackConfigs;
        }
    }
}
