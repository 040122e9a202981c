/*
 * Static predicates the configuration parser uses to accept or reject each parsed value, plus one
 * JSON helper that can Base64-decode a string field. Each predicate is pure and takes the raw
 * number. The Alt and Level variants delegate to the plain range checks, so changing a base range
 * changes them too.
 */
package app.config;

import android.util.Base64;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * The parser's value checks; each range is inclusive at both ends, as its name says.
 */
public class ConfigValidator {

    public static boolean isValidExpiry(long value) {
        // Zero counts as valid, so only negative expiries are rejected.
        return value >= 0L;
    }

    public static boolean isValidRange0to3(int value) {
        return value >= 0 && value <= 3;
    }

    public static boolean isValidRange0to3Alt(int value) {
        return isValidRange0to3(value);
    }

    public static boolean isValidRange0to2(int value) {
        return value >= 0 && value <= 2;
    }

    public static boolean isValidLevel0to2(int value) {
        return isValidRange0to2(value);
    }

    public static boolean isValidRange1to3(int value) {
        return value >= 1 && value <= 3;
    }

    public static boolean isValidRange1to3Alt(int value) {
        return isValidRange1to3(value);
    }

    public static boolean isValidRange1to5(int value) {
        return value >= 1 && value <= 5;
    }

    public static boolean isValidCode22(int value) {
        return value == 22;
    }

    public static boolean isValidCode21or22(int value) {
        return value == 21 || value == 22;
    }

    public static boolean isValidCode4or17(int value) {
        return value == 4 || value == 17;
    }

    // Read timeout: 1 second to 2 minutes.
    public static boolean isValidDelaySeconds(int value) {
        return value >= 1 && value <= 120;
    }

    // Auth interval: 1 minute to a day.
    public static boolean isValidIntervalMinutes(int value) {
        return value >= 1 && value <= 1440;
    }

    // Server push cache time: 1 second to a day.
    public static boolean isValidDaySeconds(int value) {
        return value >= 1 && value <= 86400;
    }

    // Domain check interval (ReportService reads it as minutes): 1 to 1440.
    public static boolean isValidPollSeconds(int value) {
        return value >= 1 && value <= 1440;
    }

    /**
     * The default LogPolicy the parser falls back to is no policy: only a configured one is valid.
     */
    public static boolean isValidPatternSet(LogPolicy policy) {
        // A policy that sameAs finds equal to the default (10 retries, batch 100, the default URL,
        // a 1/1 quota) is rejected even when it was set explicitly.
        return policy != null && !policy.sameAs(new LogPolicy());
    }

    /**
     * optString of the key, Base64-decoded (UTF-8) when decode is set; "" when decoding fails.
     */
    public static String optDecodedString(JSONObject json, String key, boolean decode) {
        String value = json.optString(key, "");
        if (!decode) {
            return value;
        }
        try {
            // Catching Exception covers the IllegalArgumentException that Base64.decode throws on
            // malformed input.
            return new String(Base64.decode(value, Base64.DEFAULT), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }
}
