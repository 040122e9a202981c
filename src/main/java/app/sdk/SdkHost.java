package app.sdk;

import app.network.NetworkState;

import android.content.Context;

/**
 * Implementations also act as a ProxyAddressProvider.
 */
public interface SdkHost extends ProxyAddressProvider {
    void notifyReady();

    NetworkState getNetworkState();

    Context getContext();
}
