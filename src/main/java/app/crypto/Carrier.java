/*
 * Maps an IMSI string to one of three carrier codes by its five-digit prefix, with Unknown for any
 * other prefix.
 */
package app.crypto;

public enum Carrier {
    CM,     // China Mobile
    CU,     // China Unicom
    CT,     // China Telecom
    Unknown;
    public static String getCarrierName(String imsi) {
        return Carrier.fromImsi(imsi).name();
    }

    public static Carrier[] allCarriers() {
        return new Carrier[]{CM, CU, CT, Unknown};
    }

    /**
     * Prefix groups are tried in order, so "460030..." misses the first two groups and yields CT.
     * A null imsi throws NullPointerException from startsWith.
     */
    public static Carrier fromImsi(String imsi) {
        if (imsi.startsWith("46000") || imsi.startsWith("46002")
                || imsi.startsWith("46004") || imsi.startsWith("46007")) {
            return CM;
        } else if (imsi.startsWith("46001") || imsi.startsWith("46006")
                || imsi.startsWith("46009")) {
            return CU;
        } else if (imsi.startsWith("46003") || imsi.startsWith("46005")
                || imsi.startsWith("46011")) {
            return CT;
        }
        return Unknown;
    }
}
