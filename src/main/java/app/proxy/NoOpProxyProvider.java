/*
 * A ProxyService whose start and shutdown do nothing and whose resolve returns null for every
 * address type.
 */
package app.proxy;

import app.sdk.AddressType;

import com.mah.sdk.MahProxyAddress;

public class NoOpProxyProvider implements ProxyService {
    @Override
    public void start() {
    }

    @Override
    public MahProxyAddress resolve(AddressType type) {
        return null;
    }

    @Override
    public void shutdown() {
    }
}
