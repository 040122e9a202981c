/*
 * Keeps one process-wide default-network callback and passes each change to the registered
 * listeners as a legacy type code. init stores the application context once, and register must
 * come after it; register installs the callback at most once. Each capabilities change goes
 * through typeOf to become a code, and notifyListeners then calls every listener synchronously on
 * the callback's thread. All state is static, so every caller shares the same context, callback
 * and listener list.
 */
package app.network;

import app.crypto.IoUtils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Follows the default network and tells listeners its legacy type: -1 none, 1 Wi-Fi, 2..5 mobile
 * 2G..5G, 0 unknown (as NetworkState.fromLegacyType reads them).
 */
public class NetworkCallbacks {

    public interface TypeListener {
        void onChanged(int legacyType);
    }

    /**
     * Copy-on-write, so listeners can be added or removed while notifyListeners iterates; each
     * pass sees a snapshot and never throws ConcurrentModificationException.
     */
    public static final CopyOnWriteArrayList<TypeListener> listeners = new CopyOnWriteArrayList<>();
    public static Context context;
    public static ConnectivityManager.NetworkCallback callback;

    public static synchronized void init(Context ctx) {
        if (context == null) {
            // Only the first context is kept; later calls with other contexts change nothing.
            context = IoUtils.applicationContext(ctx);
        }
    }

    /**
     * Registers the default-network callback once; does nothing before init.
     */
    public static synchronized void register() {
        if (callback != null || context == null) {
            return;
        }
        final ConnectivityManager cm = IoUtils.getConnectivityManager(context);
        if (cm == null) {
            return;
        }
        ConnectivityManager.NetworkCallback cb = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
                notifyListeners(typeOf(cm, network, capabilities));
            }

            @Override
            public void onLost(Network network) {
                // Losing the default network is always reported as -1 (none), whatever its
                // transport was.
                notifyListeners(-1);
            }
        };
        try {
            cm.registerDefaultNetworkCallback(cb);
            // callback is assigned only after registration succeeds, so a failed attempt leaves it
            // null and a later register call tries again.
            callback = cb;
        } catch (Throwable ignored) {
        }
    }

    public static void addListener(TypeListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    public static void removeListener(TypeListener listener) {
        listeners.remove(listener);
    }

    public static void notifyListeners(int legacyType) {
        for (TypeListener listener : listeners) {
            listener.onChanged(legacyType);
        }
    }

    public static int typeOf(ConnectivityManager cm, Network network, NetworkCapabilities capabilities) {
        // Wi-Fi is checked first, so a network with both Wi-Fi and cellular transports reports 1.
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            return 1;
        }
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            NetworkInfo info = cm.getNetworkInfo(network);
            if (info != null) {
                int type = NetworkState.fromMobileSubtype(info.getSubtype()).getType();
                // TYPE_2G..TYPE_5G are 3..6, one above the legacy codes.
                return type == NetworkState.TYPE_UNKNOWN ? 0 : type - 1;
            }
        }
        // Any other transport, and a cellular network with no NetworkInfo, gives 0.
        return 0;
    }
}
