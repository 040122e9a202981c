/*
 * Passes the proxy start parameters across processes as a Parcelable holding three strings.
 */
package app.ipc;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What the app sends to start the proxy: the transport name, the app key and the app's package.
 */
public class ProxyStartConfig implements Parcelable {
    public final String name;
    public final String appKey;
    public final String packageName;

    public ProxyStartConfig(String name, String appKey, String packageName) {
        this.name = name;
        this.appKey = appKey;
        this.packageName = packageName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(appKey);
        dest.writeString(packageName);
    }

    public static final Creator<ProxyStartConfig> CREATOR = new Creator<ProxyStartConfig>() {
        @Override
        public ProxyStartConfig createFromParcel(Parcel source) {
            // Java evaluates arguments left to right, so the three reads match the write order of
            // name, appKey, packageName; reordering either side would swap fields.
            return new ProxyStartConfig(source.readString(), source.readString(), source.readString());
        }

        @Override
        public ProxyStartConfig[] newArray(int size) {
            return new ProxyStartConfig[size];
        }
    };
}
