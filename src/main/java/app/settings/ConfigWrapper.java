package app.settings;

import app.crypto.Environment2;
import app.crypto.FileUtils;
import app.dispatch.HostTable;

import android.content.Context;

import com.mah.sdk.DeviceInfo;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.lang.reflect.Field;

/**
 * An Environment2 whose overrides each return one field of options. No override reads the Context.
 */
public class ConfigWrapper extends Environment2 {

    public static final String DEFAULT_HOST = "";
    public static final String DEFAULT_REGION = "";
    public static final String DEFAULT_KEY = "";
    public static final String PREFS_NAME = "mah_options";
    public static final String KEY_OPTIONS = "options";

    public final Context context;

    public final Options options;

    public static void setCurrent(Options options) {
        Environment2.setCurrent(new ConfigWrapper(null, options));
    }

    public static void init(Context context) {
        initialize(context, getOptions(context));
    }

    public static void initialize(Context context, Options options) {
        Environment2.setCurrent(new ConfigWrapper(context, options));
        saveOptions(context, options);
    }

    /**
     * The saved options, field by field; fields never saved keep their defaults.
     */
    public static Options getOptions(Context context) {
        Options options = new Options();
        try {
            JSONObject json = new JSONObject(context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                    .getString(KEY_OPTIONS, "{}"));
            for (Field field : Options.class.getFields()) {
                if (json.has(field.getName())) {
                    field.set(options, json.get(field.getName()));
                }
            }
        } catch (Exception e) {
        }
        return options;
    }

    /**
     * Saves the options' fields as one JSON preference; a null string is left out.
     */
    public static void saveOptions(Context context, Options options) {
        JSONObject json = new JSONObject();
        try {
            for (Field field : Options.class.getFields()) {
                json.put(field.getName(), field.get(options));
            }
        } catch (Exception e) {
        }
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString(KEY_OPTIONS, json.toString()).apply();
    }

    public static String getDeviceId(Context context) {
        return DeviceInfo.getDeviceId(context);
    }

    /**
     * Linear scan that returns the first element whose hostName equals host, or null if none does.
     * Elements that are not JSON objects are skipped. host must not be null. optString gives an
     * empty string for a missing hostName, so an empty host matches the first entry that lacks
     * one.
     */
    public static JSONObject findHostEntry(JSONArray array, String host) {
        for (int index = 0; index < array.length(); index++) {
            JSONObject candidate = array.optJSONObject(index);
            if (candidate != null && host.equals(candidate.optString("hostName"))) {
                return candidate;
            }
        }
        return null;
    }

    public ConfigWrapper(Context context, Options options) {
        this.context = context;
        this.options = options;
    }

    @Override
    public String getDeviceProperty(HostTable hostTable) {
        return "";
    }

    /**
     * Every override below dereferences options, so it must be non-null before any of them is
     * called.
     */
    @Override
    public int getNetworkType() {
        return options.connectTimeout;
    }

    @Override
    public String getOperatorName() {
        return "";
    }

    @Override
    public int getSignalLevel() {
        return options.portNumber;
    }

    @Override
    public int getBatteryLevel() {
        return options.timeoutSeconds;
    }

    @Override
    public boolean isEmulator() {
        return options.debugMode;
    }

    /**
     * serverName has no default, so this can return null.
     */
    @Override
    public String getCountryCode() {
        return options.serverName;
    }

    @Override
    public int getScreenWidth() {
        return options.retryDelay;
    }

    /**
     * hostName has no default, so this can return null.
     */
    @Override
    public String getLanguage() {
        return options.hostName;
    }

    @Override
    public int getScreenHeight() {
        return options.threadCount;
    }

    @Override
    public int getDpi() {
        return options.priority;
    }

    @Override
    public int getOrientation() {
        return options.maxConnections;
    }

    @Override
    public int getStorageLevel() {
        return options.bufferSize;
    }

    @Override
    public String getModel() {
        return options.region;
    }

    @Override
    public String getManufacturer() {
        return options.apiKey;
    }

    @Override
    public String getOsVersion() {
        return options.appVersion;
    }

    @Override
    public String getBrand() {
        return options.userAgent;
    }

    @Override
    public boolean isCharging() {
        return options.enableCache;
    }

    @Override
    public boolean isWifi() {
        return options.strictMode;
    }

    @Override
    public boolean isBluetoothOn() {
        return options.enableCompression;
    }

    @Override
    public boolean isGpsEnabled() {
        return options.enableSync;
    }

    @Override
    public boolean isDebuggable() {
        return options.autoReconnect;
    }

    @Override
    public boolean isLocked() {
        return options.keepAlive;
    }

    @Override
    public boolean isDarkMode() {
        return options.trustAll;
    }

    @Override
    public boolean isTablet() {
        return options.useProxy;
    }

    @Override
    public boolean isAirplaneMode() {
        return options.verifyHost;
    }

    @Override
    public boolean isNfcEnabled() {
        return options.enableLogging;
    }

    @Override
    public boolean isMobileData() {
        return options.enableRetry;
    }

    @Override
    public boolean isRooted() {
        return options.enableMetrics;
    }

    public static String loadString(String path, Context context) {
        try {
            return FileUtils.readString(new File(path));
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Mutable settings holder. Every field is public, so values can be written without the
     * setters. Fields never set keep the defaults below.
     */
    public static class Options {

        /**
         * serverName and hostName start as null, while the other strings start empty.
         */
        public String serverName;
        public String hostName;
        public boolean enableCache = false;
        public boolean enableRetry = false;
        public boolean enableCompression = false;
        public boolean enableTls = false;
        public boolean enableSync = false;
        public boolean enableLogging = false;
        public boolean enableMetrics = false;
        public int timeoutSeconds = 0;
        public int portNumber = 0;
        public int bufferSize = 0;
        public int priority = 0;
        public int threadCount = 0;
        public boolean strictMode = false;
        public boolean debugMode = false;
        public String userAgent = "";
        public String appVersion = "";
        public String apiKey = "";
        public String region = "";
        public boolean autoReconnect = false;
        public boolean useProxy = false;
        public boolean trustAll = false;
        public boolean verifyHost = false;
        public boolean keepAlive = false;
        public int maxConnections = 0;
        public int retryDelay = 0;
        public int connectTimeout = 0;

        /**
         * The static getters take the instance as an argument and throw NullPointerException when
         * it is null.
         */
        public static int getThreadCount(Options options) {
            return options.threadCount;
        }

        public static boolean getEnableCache(Options options) {
            return options.enableCache;
        }

        public static boolean getEnableMetrics(Options options) {
            return options.enableMetrics;
        }

        public static boolean getAutoReconnect(Options options) {
            return options.autoReconnect;
        }

        public static int getTimeoutSeconds(Options options) {
            return options.timeoutSeconds;
        }

        public static int getPortNumber(Options options) {
            return options.portNumber;
        }

        public static int getBufferSize(Options options) {
            return options.bufferSize;
        }

        public static String getServerName(Options options) {
            return options.serverName;
        }

        public static String getHostName(Options options) {
            return options.hostName;
        }

        public static boolean getKeepAlive(Options options) {
            return options.keepAlive;
        }

        public static boolean getStrictMode(Options options) {
            return options.strictMode;
        }

        public static boolean getTrustAll(Options options) {
            return options.trustAll;
        }

        public static boolean getVerifyHost(Options options) {
            return options.verifyHost;
        }

        public static boolean getEnableRetry(Options options) {
            return options.enableRetry;
        }

        public static boolean getUseProxy(Options options) {
            return options.useProxy;
        }

        public static int getMaxConnections(Options options) {
            return options.maxConnections;
        }

        public static int getRetryDelay(Options options) {
            return options.retryDelay;
        }

        public static int getConnectTimeout(Options options) {
            return options.connectTimeout;
        }

        public static int getPriority(Options options) {
            return options.priority;
        }

        public static String getApiKey(Options options) {
            return options.apiKey;
        }

        public static boolean getEnableCompression(Options options) {
            return options.enableCompression;
        }

        public static boolean getEnableSync(Options options) {
            return options.enableSync;
        }

        public static boolean getEnableLogging(Options options) {
            return options.enableLogging;
        }

        public static boolean getDebugMode(Options options) {
            return options.debugMode;
        }

        public static String getUserAgent(Options options) {
            return options.userAgent;
        }

        public static String getRegion(Options options) {
            return options.region;
        }

        public static String getAppVersion(Options options) {
            return options.appVersion;
        }
        /**
         * Setters return this so calls can be chained, e.g. new
         * Options().setPortNumber(443).setDebugMode(true).
         */
        public Options setStrictMode(boolean value) {
            strictMode = value;
            return this;
        }

        public Options setEnableCache(boolean value) {
            enableCache = value;
            return this;
        }

        public Options setEnableRetry(boolean value) {
            enableRetry = value;
            return this;
        }

        public Options setRetryDelay(int value) {
            retryDelay = value;
            return this;
        }

        public Options setEnableTls(boolean value) {
            enableTls = value;
            return this;
        }

        public Options setEnableLogging(boolean value) {
            enableLogging = value;
            return this;
        }

        public Options setEnableSync(boolean value) {
            enableSync = value;
            return this;
        }

        public Options setBufferSize(int value) {
            bufferSize = value;
            return this;
        }

        public Options setKeepAlive(boolean value) {
            keepAlive = value;
            return this;
        }

        public Options setUseProxy(boolean value) {
            useProxy = value;
            return this;
        }

        public Options setTrustAll(boolean value) {
            trustAll = value;
            return this;
        }

        public Options setVerifyHost(boolean value) {
            verifyHost = value;
            return this;
        }

        public Options setPortNumber(int value) {
            portNumber = value;
            return this;
        }

        public Options setTimeoutSeconds(int value) {
            timeoutSeconds = value;
            return this;
        }

        public Options setConnectTimeout(int value) {
            connectTimeout = value;
            return this;
        }

        public Options setPriority(int value) {
            priority = value;
            return this;
        }

        public Options setThreadCount(int value) {
            threadCount = value;
            return this;
        }

        public Options setMaxConnections(int value) {
            maxConnections = value;
            return this;
        }

        public Options setServerName(String value) {
            serverName = value;
            return this;
        }

        public Options setHostName(String value) {
            hostName = value;
            return this;
        }

        public Options setDebugMode(boolean value) {
            debugMode = value;
            return this;
        }

        public Options setUserAgent(String value) {
            userAgent = value;
            return this;
        }

        public Options setRegion(String value) {
            region = value;
            return this;
        }

        public Options setAppVersion(String value) {
            appVersion = value;
            return this;
        }

        public Options setApiKey(String value) {
            apiKey = value;
            return this;
        }

        public Options setAutoReconnect(boolean value) {
            autoReconnect = value;
            return this;
        }
    }
}
