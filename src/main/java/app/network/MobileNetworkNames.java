/*
 * Maps a legacy mobile network code to a generation label; for example 4 gives "4G", and 1 or -1
 * give "Unknown".
 */
package app.network;

public class MobileNetworkNames {

    /**
     * Legacy mobile codes 2..5 give "2G".."5G"; anything else "Unknown".
     */
    public static String nameOf(int legacyType) {
        return legacyType >= 2 && legacyType <= 5 ? legacyType + "G" : "Unknown";
    }
}
