/*
 * Wraps a byte array as a value that is compared and hashed by its contents, with helpers to
 * encode and decode charsets and to copy bytes in and out. The of and ofRange factories copy their
 * input, but the public constructor keeps the array it is given. The hash is computed on first use
 * and cached in the volatile hash field.
 */
package app.data;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public final class ByteString {
    public static final ByteString EMPTY = new ByteString(new byte[0]);
    public final byte[] data;
    /**
     * Zero means the hash is not yet computed, and hashCode never stores 0.
     */
    public volatile int hash = 0;

    public static ByteString encodeWithCharset(String text, String charsetName) throws UnsupportedEncodingException {
        return new ByteString(text.getBytes(charsetName));
    }

    public static ByteString encodeUtf8(String text) {
        try {
            return new ByteString(text.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            // Java platforms must support UTF-8, so this branch is not expected to run.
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
     * Keeps the caller's array itself, so later changes to that array show through.
     */
    public ByteString(byte[] data) {
        this.data = data;
    }

    /**
     * Returns a fresh copy, so changes to it never reach data.
     */
    public byte[] toByteArray() {
        byte[] copy = new byte[this.data.length];
        System.arraycopy(this.data, 0, copy, 0, this.data.length);
        return copy;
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
        // Arrays of different lengths are unequal, so no bytes need comparing.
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
     * Turns each char into one Latin-1 byte and decodes those bytes as UTF-8, so "Ã©" (0xC3 0xA9)
     * becomes "é".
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
        byte[] bytes = this.data;
        int length = bytes.length;
        // Seeds with the length, then multiplies by 31 and adds each signed byte; for {1, 2} this
        // gives 2, then 63, then 1955.
        int result = length;
        for (int i = 0; i < length; i++) {
            result = (result * 31) + bytes[i];
        }
        // The empty array would hash to 0, which would look uncomputed, so 0 is mapped to 1 to
        // keep the cache working.
        if (result == 0) {
            result = 1;
        }
        this.hash = result;
        return result;
    }

    public static ByteString of(byte[] bytes) {
        return ofRange(bytes, 0, bytes.length);
    }

    /**
     * Copies length bytes starting at offset; out-of-range bounds throw from arraycopy.
     */
    public static ByteString ofRange(byte[] bytes, int offset, int length) {
        // A negative length throws NegativeArraySizeException here, before arraycopy runs.
        byte[] copy = new byte[length];
        System.arraycopy(bytes, offset, copy, 0, length);
        return new ByteString(copy);
    }

    public void copyRangeTo(byte[] target, int sourceOffset, int targetOffset, int length) {
        System.arraycopy(this.data, sourceOffset, target, targetOffset, length);
    }

    /**
     * The target needs size() free bytes from targetOffset, or arraycopy throws
     * IndexOutOfBoundsException.
     */
    public void copyTo(byte[] target, int targetOffset) {
        System.arraycopy(this.data, 0, target, targetOffset, this.data.length);
    }

    public InputStream toInputStream() {
        return new ByteArrayInputStream(this.data);
    }

    public boolean isEmpty() {
        return this.data.length == 0;
    }

    public Hash getHash() {
        return Hash.of(this.data);
    }

    /**
     * An index outside 0 to size()-1 throws ArrayIndexOutOfBoundsException.
     */
    public byte byteAt(int i) {
        return this.data[i];
    }
}
