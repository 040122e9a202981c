package app.proxy;

import app.sdk.ProxyRequest;

import com.mah.sdk.MahProxyAddress;

/**
 * Does nothing on start or shutdown, and resolves every request to null.
 */
public class NoOpProxyProvider implements ProxyService {
    @Override
    public void start() {
    }

    @Override
    public MahProxyAddress resolve(ProxyRequest request) {
        return null;
    }

    @Override
    public void shutdown() {
    }
}
