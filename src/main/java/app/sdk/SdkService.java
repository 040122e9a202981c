/*
 * Extends the host contract with request sending, domain checks, status and state queries, and
 * access to the session store, transport settings, per-channel host tables and app config.
 */
package app.sdk;

import app.config.AppConfig;
import app.dispatch.HostTable;
import app.ipc.ProxyStartConfig;
import app.proxy.SdkPreferences;

import auth.RequestType;

import org.json.JSONObject;

public interface SdkService extends SdkHost {
    void sendRequest(RequestType.Payload payload, String remoteName, int maxAttempts);

    void sendJsonRequest(RequestType.Payload payload, JSONObject body);

    void checkDomains(String[] hosts);

    int getStatusCode();

    SdkPreferences getSessionStore();

    boolean isRunning();

    ProxyStartConfig getTransport();

    HostTable resolveChannel(int channelType);

    boolean isReady();

    void flushPending();

    boolean isEnabled();

    boolean isConnected();

    AppConfig getAppConfig();
}
