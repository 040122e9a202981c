/*
 * Keeps one JSON object in a single file, stored as encrypted text produced with a fixed key
 * through KeyedTextCipher. read decrypts and parses the file, while write serialises, encrypts and
 * replaces it. Both swallow every exception, so a caller sees only null from read or a write that
 * silently did nothing.
 */
package auth;

import app.crypto.IoUtils;
import app.crypto.XxteaCodec;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;

import org.json.JSONObject;

public class FileCache implements JsonStore {

    /**
     * Wraps the codec with the key held for the cache's lifetime; the encrypted form is text, so
     * it can go through a FileWriter.
     */
    public static class KeyedTextCipher implements TextTransform {
        public final String key;

        public KeyedTextCipher(String k) {
            key = k;
        }

        @Override
        public String encrypt(String src) {
            return XxteaCodec.encryptToBase64(src, key);
        }

        @Override
        public String decrypt(String src) {
            return XxteaCodec.decryptBase64String(src, key);
        }
    }

    public final String directory;
    public final String fileName;
    public final TextTransform crypter;

    public FileCache(String dir, String name, String key) {
        directory = dir;
        fileName = name;
        crypter = new KeyedTextCipher(key);
    }

    @Override
    public JSONObject read() {
        FileInputStream input = null;
        JSONObject json = null;

        try {
            File f = new File(directory, fileName);
            // A missing file yields null, the same as a read or parse failure below.
            if (!f.exists()) {
                return json;
            }

            input = new FileInputStream(f);
            String content = IoUtils.readString(input);
            String decrypted = crypter.decrypt(content);

            // Any exception from reading, decrypting or parsing leaves json null, so a corrupt
            // file looks like an empty cache.
            json = new JSONObject(decrypted);

        } catch (Exception e) {
        } finally {
            IoUtils.closeQuietly(input);
        }

        return json;
    }

    @Override
    public void write(JSONObject json) {
        // A null object leaves the existing file untouched.
        if (null == json) {
            return;
        }

        FileWriter writer = null;
        try {
            // FileWriter without append truncates, so each write replaces the whole previous
            // content.
            writer = new FileWriter(new File(directory, fileName));
            writer.write(crypter.encrypt(json.toString()));
            writer.flush();
        } catch (Exception e) {
        } finally {
            IoUtils.closeQuietly(writer);
        }
    }

    public static interface TextTransform {
        String decrypt(String encrypted);
        String encrypt(String text);
    }
}
