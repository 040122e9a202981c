/*
 * Wraps a SHA-256 digest so hashes compare and hash by content and can serve as map keys.
 */
package app.data;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * SHA-256 digest of some bytes; equal bytes give equal hashes.
 */
public final class Hash {
    public final byte[] digest;

    public Hash(byte[] digest) {
        this.digest = digest;
    }

    public static Hash of(byte[] data) {
        try {
            return new Hash(MessageDigest.getInstance("SHA-256").digest(data));
        } catch (NoSuchAlgorithmException e) {
            // Java platforms must provide SHA-256, so this path is not expected; the checked
            // exception is rethrown unchecked rather than declared.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Hash && Arrays.equals(digest, ((Hash) other).digest);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(digest);
    }
}
