/*
 * Stores strings, booleans and longs in a private SharedPreferences file. Booleans and longs are
 * written as text through the same encrypted string path, so every read goes through getString.
 * Writes use apply, which queues them asynchronously rather than committing before putString
 * returns.
 */
package app.crypto;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences whose values are kept XXTEA-encrypted (Base64) with the given key; keys stay
 * plain. A value that does not decrypt reads as the default.
 */
public class PreferenceStore {
    public final SharedPreferences prefs;
    public final String key;

    public PreferenceStore(Context context, String name, String key) {
        this.prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        this.key = key;
    }

    public String getString(String name, String defaultValue) {
        String stored = prefs.getString(name, null);
        if (stored == null) {
            return defaultValue;
        }
        String value = XxteaCodec.decryptBase64String(stored, key);
        return value != null ? value : defaultValue;
    }

    public void putString(String name, String value) {
        prefs.edit().putString(name, XxteaCodec.encryptToBase64(value, key)).apply();
    }

    public boolean getBoolean(String name, boolean defaultValue) {
        String value = getString(name, null);
        // A stored value other than "true" (any case) reads as false, not as the default; only an
        // absent or undecryptable value gives the default.
        return value != null ? Boolean.parseBoolean(value) : defaultValue;
    }

    public void putBoolean(String name, boolean value) {
        putString(name, String.valueOf(value));
    }

    public long getLong(String name, long defaultValue) {
        try {
            // An undecryptable value falls back to the default's text, and a stored non-number
            // hits the catch, so both return defaultValue.
            return Long.parseLong(getString(name, String.valueOf(defaultValue)));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public void putLong(String name, long value) {
        putString(name, String.valueOf(value));
    }
}
