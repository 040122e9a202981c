/*
 * Single-method callback that maps an address type request to a proxy address.
 */
package app.sdk;

import com.mah.sdk.MahProxyAddress;

public interface ProxyAddressProvider {
    MahProxyAddress resolve(AddressType request);
}
