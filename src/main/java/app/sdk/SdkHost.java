package app.sdk;

import app.network.NetworkState;

import android.content.Context;

/**
 * Implementations also act as a ProxyAddressProvider; getConfig returns a NetworkState.
 */
public interface SdkHost extends ProxyAddressProvider {
    void notifyReady();

    NetworkState getConfig();

    Context getContext();
}
