/*
 * Static helpers that read the current connection from system services: Wi-Fi info and its SSID, a
 * network's DNS servers, private DNS state and domains, and a "carrier,type" label. getSsid builds
 * on getWifiInfo, and getNetworkTypeName builds on getCarrierName, which maps the SIM operator
 * code through mapOperatorName. No state is kept, so each call queries the services again. Many
 * failures come back as null, an empty string or the caller's fallback rather than an exception.
 */
package app.network;

import app.crypto.Permissions;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.TransportInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.net.InetAddress;
import java.util.List;

public class NetworkInfoUtils {

    public static final String TAG = "OooOOO";

    /**
     * Returns null when nothing is found. Without the Wi-Fi query permission it reads the last
     * sticky Wi-Fi state-change broadcast instead, so that result can be stale.
     */
    public static WifiInfo getWifiInfo(Context context) {
        Context ctx = context.getApplicationContext();
        WifiInfo wifiInfo = null;

        if (Permissions.canQueryWifi(ctx)) {
            // From Android S on, the info comes from the first network with a Wi-Fi transport
            // whose transport info is a WifiInfo. Older releases ask WifiManager directly.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
                Network[] networks = cm.getAllNetworks();
                for (Network network : networks) {
                    NetworkCapabilities nc = cm.getNetworkCapabilities(network);
                    if (nc != null && nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                        TransportInfo ti = nc.getTransportInfo();
                        if (ti != null && ti instanceof WifiInfo) {
                            wifiInfo = (WifiInfo) ti;
                            break;
                        }
                    }
                }
            } else {
                WifiManager wm = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
                return wm.getConnectionInfo();
            }
        } else {
            // A null receiver registers nothing: the call only returns the current sticky intent,
            // or null if that broadcast was never sent.
            Intent intent = ctx.registerReceiver(null, new IntentFilter("android.net.wifi.STATE_CHANGE"));
            if (intent != null) {
                return (WifiInfo) intent.getParcelableExtra("wifiInfo");
            }
        }

        return wifiInfo;
    }

    public static String getSsid(Context context) {
        WifiInfo wi = getWifiInfo(context);
        if (wi != null) {
            String ssid = wi.getSSID();
            // The platform reports this placeholder when the SSID can't be read, so it gives the
            // same empty result as a missing WifiInfo. Any other SSID is returned as given.
            if (ssid == null || ssid.equals("<unknown ssid>")) {
                return "";
            }
            return ssid;
        }
        return "";
    }

    /**
     * A null network means the active network. Returns null when the permission check fails, there
     * is no ConnectivityManager or network, reading link properties throws, or there are no link
     * properties.
     */
    public static NetworkInfo2 getDnsInfo(Network network, Context context) {
        if (!Permissions.canQueryNetwork(context)) {
            return null;
        }

        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connMgr == null) {
            return null;
        }
        if (network == null) {
            network = connMgr.getActiveNetwork();
        }
        if (network == null) {
            return null;
        }

        LinkProperties targetLink;
        try {
            targetLink = connMgr.getLinkProperties(network);
        } catch (RuntimeException e) {
            return null;
        }

        if (targetLink == null) {
            return null;
        }

        List<InetAddress> dnsServers = targetLink.getDnsServers();
        String domains = targetLink.getDomains();

        // Private DNS fields exist only from Android P. Earlier releases report it as inactive
        // with an empty server name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return new NetworkInfo2(
                    dnsServers,
                    targetLink.isPrivateDnsActive(),
                    targetLink.getPrivateDnsServerName(),
                    domains
            );
        } else {
            return new NetworkInfo2(dnsServers, false, "", domains);
        }
    }

    /**
     * Any Throwable from the telephony service is swallowed. An empty operator code also yields
     * fallback.
     */
    public static String getCarrierName(Context context, String fallback) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                String simOperator = tm.getSimOperator();
                if (!TextUtils.isEmpty(simOperator)) {
                    return mapOperatorName(simOperator, fallback);
                }
            }
        } catch (Throwable ignored) {
        }
        return fallback;
    }

    /**
     * The match is on the MCC+MNC prefix from getSimOperator. Any code not listed returns fallback
     * unchanged.
     */
    public static String mapOperatorName(String simOperator, String fallback) {
        // Matching is by prefix, so "46007" and any longer code starting with it both give "CM".
        if (simOperator.startsWith("46000") || simOperator.startsWith("46002") || simOperator.startsWith("46007")) {
            return "CM";
        } else if (simOperator.startsWith("46001") || simOperator.startsWith("46006") || simOperator.startsWith("46009")) {
            return "CU";
        } else if (simOperator.startsWith("46003") || simOperator.startsWith("46005") || simOperator.startsWith("46011")) {
            return "CT";
        }
        return fallback;
    }

    /**
     * Uses the same codes as NetworkState.fromLegacyType: -1 none, 1 Wi-Fi, 2 to 5 mobile. Only
     * mobile codes look up the carrier, so 1 gives "Unknown,WIFI" and an unlisted code such as 7
     * gives "Unknown,Unknown".
     */
    public static String getNetworkTypeName(Context context, int legacyType) {
        String carrier = "Unknown";
        String netType;

        switch (legacyType) {
            case 1:
                return carrier + ",WIFI";

            case -1:
                return carrier + ",NONE";

            case 2:
            case 3:
            case 4:
            case 5:
                carrier = getCarrierName(context, carrier);
                netType = MobileNetworkNames.nameOf(legacyType);
                return carrier + "," + netType;

            default:
                return carrier + ",Unknown";
        }
    }
}
