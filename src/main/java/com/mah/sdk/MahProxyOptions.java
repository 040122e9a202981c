/*
 * Carries the start options, currently just a proxy listener, through a chainable builder; build
 * copies the builder's current listener into an immutable options object.
 */
package com.mah.sdk;

/**
 * Options for MahProxy.start; built with Builder.
 */
public class MahProxyOptions {
    public final MahProxy.ProxyListener proxyListener;

    public MahProxyOptions(Builder builder) {
        // The listener is read at construction, so later calls on the same builder do not change
        // options already built.
        this.proxyListener = builder.proxyListener;
    }

    public MahProxy.ProxyListener getProxyListener() {
        return proxyListener;
    }

    public static class Builder {
        public MahProxy.ProxyListener proxyListener;

        public Builder setProxyListener(MahProxy.ProxyListener listener) {
            this.proxyListener = listener;
            return this;
        }

        public MahProxyOptions build() {
            return new MahProxyOptions(this);
        }
    }
}
