/*
 * Immutable value for the kind of connection: a type code from TYPE_UNKNOWN to TYPE_5G, a display
 * name looked up in typeNames by that code, and a validity flag. States come from three factories.
 * detectState reads the active network from ConnectivityManager, fromMobileSubtype maps a
 * TelephonyManager network type to a generation, and fromLegacyType maps the numeric codes
 * NetworkMonitor receives. NetworkMonitor uses isSameAs to decide whether a new state counts as a
 * change.
 */
package app.network;

import app.crypto.IoUtils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

public class NetworkState {

    public interface StateCallback {
        void onDetecting();
    }


    /**
     * Type codes double as indexes into typeNames, so the constants and the array must stay in
     * step.
     */
    public static final int    TYPE_UNKNOWN  = 0;
    public static final int    TYPE_NONE     = 1;
    public static final int    TYPE_WIFI     = 2;
    public static final int    TYPE_2G       = 3;
    public static final int    TYPE_3G       = 4;
    public static final int    TYPE_4G       = 5;
    public static final int    TYPE_5G       = 6;

    public static final int    SUBTYPE_LTE_CA = 19;
    public static final int    SUBTYPE_NR     = 20;

    public static final String[] typeNames = {
            "Unknown", "None", "WIFI", "2G", "3G", "4G", "5G"
    };

    public final int    type;
    public final String name;
    public final boolean valid;

    /**
     * The type must be 0 to 6, or the typeNames lookup throws ArrayIndexOutOfBoundsException.
     * States built here are always valid.
     */
    public NetworkState(int type) {
        this(type, typeNames[type], true);
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }

    /**
     * Only TYPE_NONE counts as no network, so TYPE_UNKNOWN reports true, even when invalid.
     */
    public boolean hasNetwork() {
        return type != TYPE_NONE;
    }

    public boolean isValid() {
        return valid;
    }

    public boolean isWifi() {
        return type == TYPE_WIFI;
    }

    public NetworkState(int type, String name, boolean valid) {
        this.type = type;
        this.name = name;
        this.valid = valid;
    }

    /**
     * IWLAN counts as 4G. IDEN and any subtype not listed give TYPE_UNKNOWN. For example,
     * NETWORK_TYPE_HSPAP gives 3G.
     */
    public static NetworkState fromMobileSubtype(int subtype) {
        switch (subtype) {
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return new NetworkState(TYPE_2G);

            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return new NetworkState(TYPE_3G);

            case TelephonyManager.NETWORK_TYPE_LTE:
            case TelephonyManager.NETWORK_TYPE_IWLAN:
            case SUBTYPE_LTE_CA:
                return new NetworkState(TYPE_4G);

            case SUBTYPE_NR:
                return new NetworkState(TYPE_5G);

            case TelephonyManager.NETWORK_TYPE_IDEN:
                return new NetworkState(TYPE_UNKNOWN);
        }

        return new NetworkState(TYPE_UNKNOWN);
    }

    /**
     * The name is ignored. Because validity is compared, the invalid unknown state from a failed
     * detection differs from a valid unknown one.
     */
    public boolean isSameAs(NetworkState state) {
        return type == state.type && isValid() == state.isValid();
    }

    public static NetworkState getCurrentState(Context context) {
        return detectState(context, null);
    }

    /**
     * The callback runs before any query. Without a ConnectivityManager the result is unknown.
     * With no active network, or one that is not both available and connected, it is none. A
     * connected network that is neither Wi-Fi nor mobile, such as Ethernet, is unknown.
     */
    public static NetworkState detectState(Context context, StateCallback callback) {
        try {
            if (callback != null) {
                callback.onDetecting();
            }

            ConnectivityManager cm = IoUtils.getConnectivityManager(context);
            if (cm == null) {
                return new NetworkState(TYPE_UNKNOWN);
            }

            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            if (networkInfo == null) {
                return new NetworkState(TYPE_NONE);
            }

            if (networkInfo.isAvailable() && networkInfo.isConnected()) {
                int type = networkInfo.getType();

                if (type == ConnectivityManager.TYPE_WIFI) {
                    return new NetworkState(TYPE_WIFI);
                }

                if (type == ConnectivityManager.TYPE_MOBILE) {
                    int subtype = networkInfo.getSubtype();
                    return fromMobileSubtype(subtype);
                }

                return new NetworkState(TYPE_UNKNOWN);
            }

            return new NetworkState(TYPE_NONE);

        } catch (Throwable ex) {
            // Any Throwable lands here, including one thrown by the callback. This is the only
            // invalid state the factory methods produce.
            return new NetworkState(TYPE_UNKNOWN, typeNames[TYPE_UNKNOWN], false);
        }
    }

    /**
     * The codes match getNetworkTypeName's: -1 none, 1 Wi-Fi, 2 to 5 for 2G to 5G. Everything
     * else, including 0, is unknown.
     */
    public static NetworkState fromLegacyType(int legacyType) {
        switch (legacyType) {
            case -1:
                return new NetworkState(TYPE_NONE);
            case 1:
                return new NetworkState(TYPE_WIFI);
            case 2:
                return new NetworkState(TYPE_2G);
            case 3:
                return new NetworkState(TYPE_3G);
            case 4:
                return new NetworkState(TYPE_4G);
            case 5:
                return new NetworkState(TYPE_5G);
        }
        return new NetworkState(TYPE_UNKNOWN);
    }

    /**
     * Names are matched exactly and case-sensitively; for example, "4G" gives 5. An unmatched name
     * returns TYPE_UNKNOWN, the same as "Unknown", so the two can't be told apart.
     */
    public static int indexOfName(String name) {
        for (int i = 0; i < typeNames.length; i++) {
            if (typeNames[i].equals(name)) {
                return i;
            }
        }
        return TYPE_UNKNOWN;
    }
}
