/*
 * Converts org.json arrays into Java string lists and arrays, and tests whether an array has
 * entries.
 */
package app.crypto;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * JSON array helpers for the configuration parser.
 */
public class InitResult {

    public static boolean hasItems(JSONArray array) {
        return array != null && array.length() > 0;
    }

    public static List<String> toStringList(JSONArray array) {
        // Unlike toStringArray, a null array throws NullPointerException here, so null must be
        // screened first, for example with hasItems.
        List<String> list = new ArrayList<>(array.length());
        for (int i = 0; i < array.length(); i++) {
            // optString turns numbers and booleans into text, so an entry 5 becomes "5".
            list.add(array.optString(i));
        }
        return list;
    }

    /**
     * A null array gives null.
     */
    public static String[] toStringArray(JSONArray array) throws JSONException {
        if (array == null) {
            return null;
        }
        String[] result = new String[array.length()];
        for (int i = 0; i < result.length; i++) {
            result[i] = array.getString(i);
        }
        return result;
    }
}
