/*
 * Client side of the SDK. start checks whether this app declares a service for the remote action,
 * binds to it through ServiceBinder and, once connected, registers serviceListener and sends the
 * start config. The service then pushes address changes into serviceListener, which stores them in
 * the three atomic references read by the getters without blocking, and passes the main address
 * and the reason on to the app's listener. All state is static and shared by the whole process,
 * and started ensures setup happens only once.
 */
package com.mah.sdk;

import app.ipc.AuthInfo;
import app.ipc.IMahService;
import app.ipc.ProxyStartConfig;
import app.ipc.ServiceListener;
import app.logging2.Logs;
import app.proxy.ServiceBinder;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The SDK's public API: start once per process, then read the proxy addresses. The proxy runs in
 * the service of the ":mah_remote" process when the app's manifest declares it for
 * "mah.remote.service", in this process otherwise.
 */
public class MahProxy {
    public static final String TAG = Logs.getTagFor("");
    public static final String VERSION = "1.0.0";
    public static final String APP_KEY_META = "MAH_APP_KEY";
    public static final String REMOTE_ACTION = "mah.remote.service";

    /**
     * compareAndSet on this flag lets exactly one start call do the setup, even when calls race.
     */
    public static final AtomicBoolean started = new AtomicBoolean(false);
    public static final AtomicReference<MahProxyAddress> httpAddress = new AtomicReference<>();
    public static final AtomicReference<MahProxyAddress> httpsAddress = new AtomicReference<>();
    public static final AtomicReference<MahProxyAddress> sourceAddress = new AtomicReference<>();
    /**
     * Set by the first start only; later start calls cannot replace it.
     */
    public static ProxyListener proxyListener;
    public static ServiceBinder binder;
    public static ProxyStartConfig startConfig;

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

    /**
     * Keeps the three addresses before the app's listener hears of the change.
     */
    public static final ServiceListener.Stub serviceListener = new ServiceListener.Stub() {
        @Override
        public void onProxyChanged(MahProxyAddress main, MahProxyAddress handshake, MahProxyAddress source, int reasonOrdinal) {
            httpAddress.set(main);
            httpsAddress.set(handshake);
            sourceAddress.set(source);
            ProxyChangedReason[] reasons = ProxyChangedReason.values();
            // The service sends a reason's ordinal; an out-of-range value such as 8 or -1 becomes
            // UNKNOWN instead of throwing.
            ProxyChangedReason reason = reasonOrdinal >= 0 && reasonOrdinal < reasons.length
                    ? reasons[reasonOrdinal] : ProxyChangedReason.UNKNOWN;
            ProxyListener listener = proxyListener;
            if (listener != null) {
                // A null main address reaches the app as host null and port 0.
                listener.onProxyChanged(main == null ? null : main.host, main == null ? 0 : main.port, reason);
            }
        }

        @Override
        public void checkState(int state) {
            // All three addresses are dropped whatever state value arrives, so the getters return
            // null until the next onProxyChanged.
            httpAddress.set(null);
            httpsAddress.set(null);
            sourceAddress.set(null);
        }

        @Override
        public void onConfigUpdated(AuthInfo info) {
            Logs.info(TAG, "config updated");
        }
    };

    public static String getVersion() {
        return VERSION;
    }

    /**
     * Only the first call in a process starts the SDK; a later one asks the connected service to
     * tell its state again. The reply comes through the first call's listener.
     */
    public static void start(Context context, MahProxyOptions options) {
        if (!started.compareAndSet(false, true)) {
            try {
                binder.getRemoteService().sendRequest(startConfig);
            } catch (Exception e) {
                // Not connected yet: the connection sends the first call's request.
            }
            return;
        }
        // The listener is taken from the first call's options only; null options mean the app gets
        // no callback.
        proxyListener = options == null ? null : options.getProxyListener();
        final Context appContext = context.getApplicationContext();
        final String packageName = appContext.getPackageName();
        // resolveService returns non-null only when a service in this package handles the remote
        // action, and that selects the remote mode.
        final boolean remote = appContext.getPackageManager().resolveService(
                new Intent(REMOTE_ACTION).setPackage(packageName), 0) != null;
        final ProxyStartConfig config = new ProxyStartConfig(remote ? "remote" : "local",
                getAppKey(appContext), packageName);
        // Kept so that later start calls can resend the same config.
        startConfig = config;
        binder = new ServiceBinder(appContext, remote);
        binder.setListener(new ServiceBinder.ConnectionListener() {
            @Override
            public void onConnected() {
                // The callback is registered before the request is sent, so the service's reply
                // already has a listener to reach.
                try {
                    IMahService service = binder.getRemoteService();
                    service.registerCallback(serviceListener);
                    service.sendRequest(config);
                } catch (Exception e) {
                    Logs.info(TAG, "start failed");
                }
            }

            @Override
            public void onDisconnected() {
                // Every disconnect leads to a reconnect, and onConnected then registers and sends
                // the request again.
                binder.reconnect();
            }
        });
        binder.connect();
    }

    public static String getAppKey(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            // Null when the manifest lacks this meta-data; if the app has no meta-data at all,
            // metaData is null and the resulting exception also gives null.
            return info.metaData.getString(APP_KEY_META);
        } catch (Exception e) {
            return null;
        }
    }

    public static MahProxyAddress getHttpProxyAddress() {
        // Null until the service has sent addresses, and again after checkState.
        return httpAddress.get();
    }

    public static MahProxyAddress getHttpsProxyAddress() {
        return httpsAddress.get();
    }

    public static MahProxyAddress getAddress() {
        return sourceAddress.get();
    }
}
