/*
 * Contract for a proxy with a start, an address lookup by AddressType, and a shutdown.
 */
package app.proxy;

import app.sdk.AddressType;

import com.mah.sdk.MahProxyAddress;

/**
 * A proxy that can be started, asked for its addresses and shut down.
 */
public interface ProxyService {
    void start();

    MahProxyAddress resolve(AddressType type);

    void shutdown();
}
