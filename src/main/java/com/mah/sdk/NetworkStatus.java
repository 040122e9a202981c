/*
 * Asks the system connectivity service about either the Wi-Fi or the mobile network and turns the
 * answer into one of four int codes, so callers compare small constants instead of handling
 * NetworkInfo themselves.
 */
package com.mah.sdk;

import app.crypto.IoUtils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Whether the network a state names is really connected.
 */
public class NetworkStatus {
    public static final int STATUS_UNKNOWN = -1;
    public static final int STATUS_DISCONNECTED = 0;
    public static final int STATUS_WIFI = 1;
    public static final int STATUS_MOBILE = 2;

    /**
     * isWifi: 1 when Wi-Fi is connected; otherwise: 2 when mobile is connected. 0 when that network
     * is not connected, -1 when there is no such network or the system cannot be asked.
     */
    public static int query(Context context, boolean isWifi) {
        try {
            ConnectivityManager cm = IoUtils.getConnectivityManager(context);
            if (cm == null) {
                return STATUS_UNKNOWN;
            }
            // Only the one network type chosen by isWifi is asked, so a connected mobile network
            // never makes a Wi-Fi query report connected.
            NetworkInfo info = cm.getNetworkInfo(isWifi ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE);
            if (info == null) {
                return STATUS_UNKNOWN;
            }
            if (!info.isConnected()) {
                return STATUS_DISCONNECTED;
            }
            return isWifi ? STATUS_WIFI : STATUS_MOBILE;
        } catch (Throwable e) {
            return STATUS_UNKNOWN;
        }
    }
}
