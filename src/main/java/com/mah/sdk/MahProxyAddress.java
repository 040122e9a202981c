/*
 * Immutable host and port pair passed between components as a Parcelable. writeToParcel and
 * CREATOR must write and read the two fields in the same order, string then int. toString joins
 * them as host:port.
 */
package com.mah.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A proxy address the SDK hands to the app: host and port of a local proxy endpoint.
 */
public class MahProxyAddress implements Parcelable {
    public final String host;
    public final int port;

    public MahProxyAddress(String host, int port) {
        this.host = host;
        this.port = port;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The host goes first because createFromParcel reads readString before readInt; reordering
        // either side corrupts both fields.
        dest.writeString(host);
        dest.writeInt(port);
    }

    public static final Creator<MahProxyAddress> CREATOR = new Creator<MahProxyAddress>() {
        @Override
        public MahProxyAddress createFromParcel(Parcel source) {
            return new MahProxyAddress(source.readString(), source.readInt());
        }

        @Override
        public MahProxyAddress[] newArray(int size) {
            return new MahProxyAddress[size];
        }
    };

    @Override
    public String toString() {
        return host + ":" + port;
    }
}
