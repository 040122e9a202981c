/*
 * Builds an auth signature by hashing the timestamp and package name together through HashUtils.
 */
package app.crypto;

public class AuthSigner {

    /**
     * MD5 hex of the timestamp followed by the package name.
     */
    public static String sign(String timestamp, String packageName) {
        return HashUtils.hash(timestamp + packageName);
    }
}
