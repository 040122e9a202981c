/*
 * Encrypts and decrypts text and byte arrays with XXTEA, with the text forms carried as Base64
 * without line breaks. Bytes are packed little-endian into ints by bytesToInts, changed in place
 * by encodeInts or decodeInts, then unpacked by intsToBytes. Encryption appends the plaintext byte
 * length as an extra int before encoding. Decryption reads that trailing int back to cut off the
 * zero padding, so both sides must use the same key. The String methods return null on null input
 * or on any thrown error instead of passing it on.
 */
package app.crypto;

import android.util.Base64;

import app.logging2.Logs;

public final class XxteaCodec {

   public static final String DEFAULT_VALUE = Logs.getTag();

   public static final String UTF8_NAME = "utf-8";

   /**
    * @param s - The string to decrypt
    * @param k - The encryption key
    * @return The decoded string
    */
   public static String decryptBase64String(final String s, final String k) {
      if(s == null || k == null) {
         return null;
      }
      try {
         final byte[] encrypted = Base64.decode(s, Base64.NO_WRAP);
         // The key string becomes UTF-8 bytes, and only its first 16 bytes affect the cipher:
         // shorter keys are zero-padded to four ints and only key indices 0 to 3 are ever read.
         final byte[] key = k.getBytes(UTF8_NAME);
         final byte[] data = decryptBytes(encrypted, key);
         // If the stored length word is larger than the decrypted data, decryptBytes returns null.
         // new String then throws, and the catch turns that into a null result.
         return new String(data, UTF8_NAME);
      } catch (Throwable e) {
         return null;
      }
   }

   /**
    * @param s - The string to encrypt
    * @param k - The encryption key
    * @return A base 64 encoded of the encrypted string
    */
   public static String encryptToBase64(final String s, final String k) {
      if(s == null || k == null) {
         return null;
      }
      try {
         final byte[] key = k.getBytes(UTF8_NAME);
         final byte[] plain = s.getBytes(UTF8_NAME);
         // Non-empty output is always a multiple of four bytes. For example, 5 plaintext bytes
         // become two data ints plus a length int, which is 12 bytes before Base64.
         return Base64.encodeToString(encryptBytes(plain, key), Base64.NO_WRAP);
      } catch (Throwable e) {
         return null;
      }
   }

   /**
    * @param data - The bytes to encrypt
    * @param key  - The encryption key
    * @return The encoded bytes
    */
   public static byte[] encryptBytes(final byte[] data, final byte[] key) {
      // Empty input comes back as the same array, neither encrypted nor given a length word. An
      // empty string therefore encrypts to an empty Base64 string and decrypts back to empty.
      if (data.length == 0) {
         return data;
      }
      // Only the plaintext gets the trailing length int, not the key. Because of it, non-empty
      // data always yields at least two ints, so encodeInts never returns it unencoded.
      return intsToBytes(
         encodeInts(
            bytesToInts(data, true),
            bytesToInts(key, false)
         ),
         false
      );
   }

   /**
    * @param s - The string to decrypt
    * @param k - The encryption key
    * @return The string decoded from the base64 string
    */
   public static String decryptBase64ToString(final String s, final byte[] k) {
      // Works like decryptBase64String, except the key is given as raw bytes rather than as a
      // UTF-8 string.
      if(s == null || k == null) {
         return null;
      }
      try {
         final byte[] encrypted = Base64.decode(s, Base64.NO_WRAP);
         final byte[] data = decryptBytes(encrypted, k);
         return new String(data, UTF8_NAME);
      } catch (Throwable e) {
         return null;
      }
   }

   /**
    * @param data - The bytes to decrypt
    * @param key  - The encryption key
    * @return The decoded bytes
    */
   public static byte[] decryptBytes(final byte[] data, final byte[] key) {
      if (data.length == 0) {
         return data;
      }
      // No length int is added here because the ciphertext already carries one, and intsToBytes
      // trims the result to it. Ciphertext shorter than 8 bytes packs into at most one int, which
      // decodeInts returns untouched.
      return intsToBytes(
         decodeInts(
            bytesToInts(data, false),
            bytesToInts(key, false)
         ),
         true
      );
   }

   /**
    * Encodes an array of int using the XXTEA algorithm.
    *
    * @param z array of values to encode
    * @param k array of key values to use
    * @return encoded array of values
    */
   public static int[] encodeInts(final int[] z, final int[] k) {
      // n is the last index. Arrays of fewer than two ints come back unchanged; any other array is
      // changed in place and the same array is returned.
      final int n = z.length - 1;
      if (n < 1) {
         return z;
      }
      // k needs at least 4 ints - pad with 0s if necessary
      final int[] key;
      if (k.length < 4) {
         final int[] newKey = new int[4];
         System.arraycopy(k, 0, newKey, 0, k.length);
         key = newKey;
      } else {
         // A key longer than four ints is used as given, but only elements 0 to 3 are ever
         // indexed.
         key = k;
      }
      int zz = z[n];
      int y = z[0];
      int e;
      int p;
      // The round count shrinks as the array grows: 3 ints give 6 + 52/3 = 23 rounds, and 2 ints
      // give 32 rounds.
      int q = 6 + 52 / (n + 1);
      int sum = 0;

      while (q-- > 0) {
         // sum moves by the same constant every round and wraps on overflow. decodeInts starts
         // from the value it ends with here.
         sum -= 0x61c88647;
         e = (sum >>> 2) & 3;
         for (p = 0; p < n; p++) {
            // Each element but the last is mixed with its already updated left neighbour zz and
            // its not yet updated right neighbour y. p and e pick one of the four key ints.
            y = z[p + 1];
            zz = z[p] += (zz >>> 5 ^ y << 2) + (y >>> 3 ^ zz << 4) ^ (sum ^ y) + (key[p & 3 ^ e] ^ zz);
         }
         // The last element wraps around and uses z[0], which was already updated in this round.
         y = z[0];
         p = n;
         zz = z[n] += (zz >>> 5 ^ y << 2) + (y >>> 3 ^ zz << 4) ^ (sum ^ y) + (zz ^ key[p & 3 ^ e]);
      }
      return z;
   }

   /**
    * Decodes an array of int using the XXTEA algorithm.
    *
    * @param z array to decode
    * @param k key to use
    * @return decoded values
    */
   public static int[] decodeInts(final int[] z, final int[] k) {
      // Mirrors encodeInts with the same size check, key padding and round count. It walks the
      // array from the end back to index 0 and subtracts each mix instead of adding it.
      final int n = z.length - 1;
      if (n < 1) {
         return z;
      }
      // k needs at least 4 ints - pad with 0s if necessary
      final int[] key;
      if (k.length < 4) {
         final int[] newKey = new int[4];
         System.arraycopy(k, 0, newKey, 0, k.length);
         key = newKey;
      } else {
         key = k;
      }
      int zz = z[n];
      int y = z[0];
      int e;
      int p;
      final int q = 6 + 52 / (n + 1);

      // Starts from the sum encodeInts reaches after q rounds. The constant is odd, so adding it
      // back reaches zero only after exactly q additions, and that ends the loop.
      int sum = q * -0x61c88647;
      while (sum != 0) {
         e = sum >>> 2 & 3;
         for (p = n; p > 0; p--) {
            zz = z[p - 1];
            y = z[p] -= (zz >>> 5 ^ y << 2) + (y >>> 3 ^ zz << 4) ^ (sum ^ y) + (zz ^ key[p & 3 ^ e]);
         }
         zz = z[n];
         // After the loop p is 0, so z[0] is keyed with key[e], the same index encodeInts used for
         // it.
         y = z[0] -= (zz >>> 5 ^ y << 2) + (y >>> 3 ^ zz << 4) ^ (sum ^ y) + (key[p & 3 ^ e] ^ zz);
         sum += 0x61c88647;
      }
      return z;
   }

   /**
    * Converts an array of bytes into an array of ints
    *
    * @param data                   array of data to convert
    * @param includeLengthInReturn whether or not the length of original
    *                               data should be appended to the result
    *                               before it is returned
    * @return array of ints
    */
   public static int[] bytesToInts(final byte[] data, final boolean includeLengthInReturn) {
      final int n;
      // n is the number of ints needed, rounded up: 5 bytes need 2 ints, and 8 bytes also need 2.
      if ((data.length & 3) == 0) {
         n = data.length >>> 2;
      } else {
         n = (data.length >>> 2) + 1;
      }
      final int[] result;
      if (includeLengthInReturn) {
         result = new int[n + 1];
         // The length int goes after the data ints, where intsToBytes looks for it when
         // includeLengthCheck is set.
         result[n] = data.length;
      } else {
         result = new int[n];
      }
      for (int i = 0, length = data.length; i < length; ++i) {
         // Byte i goes into int i/4 at bit offset 8*(i%4), masked so the sign does not spread. For
         // example, bytes 1,2,3,4,5 become 0x04030201 and 0x00000005.
         result[i >>> 2] |= (0x000000ff & data[i]) << ((i & 3) << 3);
      }
      return result;
   }

   /**
    * Converts an array of int to an array of bytes
    *
    * @param data           array of data to convert
    * @param includeLengthCheck whether or not the last int
    *                       of the array contains the length of the original
    *                       data.
    * @return byte array
    */
   public static byte[] intsToBytes(final int[] data, final boolean includeLengthCheck) {
      // n starts as every byte the ints can hold, including the bytes of the length int itself.
      int n = data.length << 2;
      if (includeLengthCheck) {
         final int m = data[data.length - 1];
         // check if the byte size needed is actually
         // smaller or larger than the byte size of
         // the original
         if (m > n) {
            return null;
         } else {
            // For example, 3 ints (12 bytes) with a stored length of 5 give a 5-byte result,
            // dropping both the padding and the length int.
            n = m;
         }
      }

      final byte[] result = new byte[n];
      for (int i = 0; i < n; ++i) {
         result[i] = (byte) ((data[i >>> 2] >>> ((i & 3) << 3)) & 0xff);
      }
      return result;
   }
}
