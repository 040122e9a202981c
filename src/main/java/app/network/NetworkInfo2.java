/*
 * Holds one network's address list, connection flag, name and label in final fields set once by
 * the constructor, and turns the addresses into raw byte arrays on request.
 */
package app.network;

import java.net.InetAddress;
import java.util.List;

public class NetworkInfo2 {
    public final List<InetAddress> addresses;
    public final boolean connected;
    public final String label;
    public final String name;

    public NetworkInfo2(List<InetAddress> addresses, boolean connected, String name, String label) {
        this.addresses = addresses;
        this.connected = connected;
        // A null name or label is stored as an empty string, so the getters never return null.
        this.name = name == null ? "" : name;
        this.label = label == null ? "" : label;
    }

    public byte[][] getAddressBytes() {
        // Rows follow list order; an empty list gives a zero-length outer array.
        byte[][] bytes = new byte[this.addresses.size()][];
        for (int i = 0; i < this.addresses.size(); i++) {
            bytes[i] = this.addresses.get(i).getAddress();
        }
        return bytes;
    }

    public boolean isConnected() {
        return this.connected;
    }

    public String getName() {
        return this.name;
    }

    public String getLabel() {
        return this.label;
    }
}
