/*
 * Static helpers for the IP dispatch request and the uploads. They read device fields that fall
 * back to empty strings, check a proxy address, and open an HttpConnection through it or directly.
 * They also supply the fixed platform name, the reply key and the read timeout.
 */
package com.mah.sdk;

import app.network.HttpConnection;
import app.sdk.SdkConstants;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;

/**
 * Helpers of the IP dispatch request and the uploads: device fields, the local proxy's address and
 * connections through it.
 */
public class SdkUtils {
    public static final String PLATFORM = "android";

    /**
     * Key of the IP dispatch service's reply: the reply body is the Base64 text of the
     * XXTEA-encrypted JSON, with this string's UTF-8 bytes as the key.
     */
    public static final String CIPHER_KEY = "mahDispatchKey01";

    /**
     * The operator part of an IMSI (MCC + MNC, its first five digits); "" for none.
     */
    public static String formatImsi(String imsi) {
        if (TextUtils.isEmpty(imsi)) {
            return "";
        }
        // For example, IMSI 123456789012345 gives 12345; an IMSI of five or fewer characters is
        // returned whole.
        return imsi.length() > 5 ? imsi.substring(0, 5) : imsi;
    }

    /**
     * The SIM's subscriber id, or "" without READ_PHONE_STATE or when the system refuses it.
     */
    public static String getSubscriberId(Context context) {
        // The permission is checked before TelephonyManager is touched, so the denied case returns
        // without raising an exception.
        if (context.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return "";
        }
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String id = tm.getSubscriberId();
            // A null id is turned into an empty string, like the other failure paths, so callers
            // never see null.
            return id == null ? "" : id;
        } catch (Throwable e) {
            return "";
        }
    }

    public static String getPlatform() {
        return PLATFORM;
    }

    /**
     * A usable proxy address: a host and a port in 1..65535.
     */
    public static boolean isValidAddress(MahProxyAddress address) {
        // A null address, an empty host, port 0 or port 70000 each fail; whether the host resolves
        // is not checked here.
        return address != null && !TextUtils.isEmpty(address.host) && address.port > 0 && address.port <= 65535;
    }

    /**
     * A connection to url through the HTTP proxy at address (plain requests, CONNECT for https).
     */
    public static HttpConnection openConnection(String url, MahProxyAddress address) throws IOException {
        // Without a usable proxy address (e.g. while the app is bypassed) the SDK connects directly.
        Proxy proxy = isValidAddress(address)
                ? new Proxy(Proxy.Type.HTTP, new InetSocketAddress(address.host, address.port)) : Proxy.NO_PROXY;
        return new HttpConnection(url, proxy);
    }

    public static String getCipherKey() {
        return CIPHER_KEY;
    }

    /**
     * The read timeout to use: timeoutMs, or SdkConstants.READ_TIMEOUT_MS when it is not positive.
     */
    public static int getReadTimeout(int timeoutMs) {
        // For example, 3000 stays 3000, while 0 or -1 gives the default.
        return timeoutMs > 0 ? timeoutMs : SdkConstants.READ_TIMEOUT_MS;
    }
}
