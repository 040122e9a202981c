/*
 * Hashes text to a 32-character lower-case hex MD5 string.
 */
package app.crypto;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class HashUtils {

    /**
     * MD5 of the UTF-8 bytes as lower-case hex; "" if MD5 is unavailable.
     */
    public static String hash(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // Masking with 0xFF turns the signed byte into 0–255, so %02x prints two digits:
                // -1 becomes ff rather than ffffffff.
                builder.append(String.format("%02x", b & 0xFF));
            }
            return builder.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            return "";
        }
    }
}
