/*
 * Carries a single configuration string across process boundaries as a Parcelable. writeToParcel
 * and createFromParcel must stay symmetric: one string written, one read.
 */
package app.ipc;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The configuration JSON the auth reply carried, broadcast to the app's side.
 */
public class AuthInfo implements Parcelable {
    public final String config;

    public AuthInfo(String config) {
        this.config = config;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(config);
    }

    public static final Creator<AuthInfo> CREATOR = new Creator<AuthInfo>() {
        @Override
        public AuthInfo createFromParcel(Parcel source) {
            // A null config written by writeString reads back as null.
            return new AuthInfo(source.readString());
        }

        @Override
        public AuthInfo[] newArray(int size) {
            return new AuthInfo[size];
        }
    };
}
