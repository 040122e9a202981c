/*
 * Exposes the auth info, host and token used to reach an endpoint.
 */
package app.proxy;

import app.ipc.AuthInfo;

public interface ProxyConfig {
    AuthInfo getEndpoint();

    String getHost();

    String getToken();
}
