package app.data;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public final class ByteString {
    public static final ByteString EMPTY = new ByteString(new byte[0]);
    public final byte[] data;
    /**
     * Zero means not yet computed; concurrent callers may both compute it but store the same
     * value.
     */
    public volatile int hash = 0;

    public static ByteString encodeWithCharset(String str, String str2) throws UnsupportedEncodingException {
        return new ByteString(str.getBytes(str2));
    }

    public static ByteString encodeUtf8(String str) {
        try {
            return new ByteString(str.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("UTF-8 not supported?");
        }
    }

    public int size() {
        return this.data.length;
    }

    public String decodeString(String charsetName) throws UnsupportedEncodingException {
        return new String(this.data, charsetName);
    }

    public String utf8() {
        try {
            return new String(this.data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("UTF-8 not supported?");
        }
    }

    /**
     * Keeps the given array without copying, so later writes to it change this value.
     */
    public ByteString(byte[] bArr) {
        this.data = bArr;
    }

    /**
     * Returns a fresh copy, so callers can't change the held bytes.
     */
    public byte[] toByteArray() {
        byte[] bArr = this.data;
        byte[] bArr2 = new byte[bArr.length];
        System.arraycopy(bArr, 0, bArr2, 0, bArr.length);
        return bArr2;
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof ByteString)) {
            return false;
        }
        ByteString otherByteString = (ByteString) other;
        byte[] a = this.data;
        int length = a.length;
        byte[] b = otherByteString.data;
        if (length != b.length) {
            return false;
        }
        for (int i = 0; i < length; i++) {
            if (a[i] != b[i]) {
                return false;
            }
        }
        return true;
    }

    public static ByteString encodeLatin1(String input) {
        try {
            return of(input.getBytes("ISO-8859-1"));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException("Standard character set not supported.");
        }
    }

    /**
     * Reinterprets each char as one Latin-1 byte and decodes as UTF-8; e.g. "Ã©" becomes "é".
     */
    public static String recodeLatin1ToUtf8(String input) {
        try {
            return new String(input.getBytes("ISO-8859-1"), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException("Standard character set not supported.");
        }
    }

    @Override
    public int hashCode() {
        int hash = this.hash;
        if (hash != 0) {
            return hash;
        }
        byte[] bArr = this.data;
        int length = bArr.length;
        // Seeded with the length; e.g. bytes {1, 2} give (2*31+1)*31+2 = 1955.
        int hash2 = length;
        for (int i = 0; i < length; i++) {
            hash2 = (hash2 * 31) + bArr[i];
        }
        // A real hash of zero becomes 1, so zero stays reserved for uncomputed and the result is
        // still cached.
        if (hash2 == 0) {
            hash2 = 1;
        }
        this.hash = hash2;
        return hash2;
    }

    public static ByteString of(byte[] bArr) {
        return ofRange(bArr, 0, bArr.length);
    }

    /**
     * Copies i2 bytes starting at i; out-of-range bounds throw from arraycopy.
     */
    public static ByteString ofRange(byte[] bArr, int i, int i2) {
        byte[] bArr2 = new byte[i2];
        System.arraycopy(bArr, i, bArr2, 0, i2);
        return new ByteString(bArr2);
    }

    public void copyRangeTo(byte[] bArr, int i, int i2, int i3) {
        System.arraycopy(this.data, i, bArr, i2, i3);
    }

    public void copyTo(byte[] bArr, int i) {
        byte[] bArr2 = this.data;
        System.arraycopy(bArr2, 0, bArr, i, bArr2.length);
    }

    /**
     * The stream reads the shared array directly.
     */
    public InputStream toInputStream() {
        return new ByteArrayInputStream(this.data);
    }

    public boolean isEmpty() {
        return this.data.length == 0;
    }

    public Hash getHash() {
        return Hash.of(this.data);
    }

    public byte byteAt(int i) {
        return this.data[i];
    }
}
