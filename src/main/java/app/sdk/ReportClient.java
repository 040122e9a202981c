/*
 * Gathers what a report client needs: app key, package, config, a ReportStorage, and an AppInfo
 * seeded with the stored channel. The upload URL is read from storage at construction and
 * rewritten to https, with a built-in default when it is empty. The endpoint and proxy provider
 * are set later through setters and remain null until then.
 */
package app.sdk;

import app.crypto.ClientConfig;

import android.content.Context;
import android.text.TextUtils;

import java.util.concurrent.atomic.AtomicReference;

public class ReportClient {
    public final ClientConfig config;
    public String endpoint;
    public final AtomicReference<String> uploadUrl;
    public final AppInfo appInfo;
    public final String packageName;
    public final String appKey;

    public ProxyAddressProvider proxyProvider;
    public final ReportStorage storage;

    public ReportClient(Context context, String appKey, String packageName, ClientConfig config) {
        this.appKey = appKey;
        this.packageName = packageName;
        this.config = config;
        // Storage is created first because both the channel and the saved upload URL are read from
        // it below.
        this.storage = new ReportStorage(context);
        String initialChannel = storage.getChannel();
        this.appInfo = new AppInfo(context, appKey, packageName, initialChannel);
        this.uploadUrl = new AtomicReference<>();
        applyUploadUrl(storage.getUploadUrl());
    }

    public String getEndpoint() {
        return endpoint;
    }

    public ClientConfig getConfig() {
        return config;
    }

    public String getUploadUrl() {
        return uploadUrl.get();
    }

    public AppInfo getAppInfo() {
        return appInfo;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getAppKey() {
        return appKey;
    }

    public ProxyAddressProvider getProxyProvider() {
        return proxyProvider;
    }

    public ReportStorage getStorage() {
        return storage;
    }

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    public void applyUploadUrl(String candidate) {
        String resolved = candidate;
        if (TextUtils.isEmpty(resolved)) {
            resolved = "https://telemetry.example/sce/upload";
        }
        uploadUrl.set(toHttps(resolved));
    }

    public final String toHttps(String url) {
        if (url.startsWith("http://")) {
            return url.replace("http://", "https://");
        }
        return url;
    }

    public void setProxyProvider(ProxyAddressProvider provider) {
        this.proxyProvider = provider;
    }
}
