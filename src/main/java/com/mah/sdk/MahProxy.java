package com.mah.sdk;

import android.content.Context;

/**
 * The SDK's public API: start once per process, then read the proxy addresses.
 */
public class MahProxy {
    public static final String VERSION = "1.0.0";

    public enum ProxyChangedReason {
        START_SUCCEED,
        CHANGE_FROM_DISABLE_TO_ENABLE,
        SDK_STOP,
        NDK_EXIT,
        AUTH_FAILURE,
        NDK_CRASHED,
        SDK_DISABLE,
        UNKNOWN
    }

    public interface ProxyListener {
        void onProxyChanged(String host, int port, ProxyChangedReason reason);
    }

    public static String getVersion() {
        return VERSION;
    }

    public static void start(Context context, MahProxyOptions options) {
        throw new UnsupportedOperationException("section 5");
    }

    public static MahProxyAddress getHttpProxyAddress() {
        return null;
    }

    public static MahProxyAddress getHttpsProxyAddress() {
        return null;
    }

    public static MahProxyAddress getAddress() {
        return null;
    }
}
