/*
 * Builds the auth request body and turns the server's reply into a Status plus an optional
 * configuration. parse reads the code and the data. The caller then picks accept(), accept(config)
 * or handleError to settle which configuration getData returns, which is why data can change while
 * status is fixed when the reply is parsed.
 */
package auth;

import app.crypto.HashUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The auth (licence) server's reply, and the request body AuthTask sends it.
 *
 * Request: {"md5":"<MD5 hex of the cached configuration's JSON text>"}, "" when nothing is cached;
 * the server answers DATA_NO_CHANGE when its configuration has that md5.
 * Reply: {"code":N,"data":{...configuration...}}, "data" only with SUCCESS.
 * Codes: 0 SUCCESS, 1 DATA_NO_CHANGE, 2 UNKNOWN_SERVER_ERROR, 3 SERVER_ERROR,
 * 4 APPLICATION_NOT_REGISTERED, 5 FINGERPRINT_ERROR, 6 PARAMETER_ERROR. NOT_FOUND (-1) is never sent:
 * it is a reply without "code". A code not listed is UNKNOWN_SERVER_ERROR.
 */
public class InitResult {

    public enum Status {
        SUCCESS(0),
        DATA_NO_CHANGE(1),
        NOT_FOUND(-1),
        UNKNOWN_SERVER_ERROR(2),
        SERVER_ERROR(3),
        APPLICATION_NOT_REGISTERED(4),
        FINGERPRINT_ERROR(5),
        PARAMETER_ERROR(6);

        public final int code;

        Status(int code) {
            this.code = code;
        }

        /**
         * Linear search: 4 gives APPLICATION_NOT_REGISTERED, 7 or -2 give UNKNOWN_SERVER_ERROR,
         * and -1 gives NOT_FOUND.
         */
        public static Status of(int code) {
            for (Status status : values()) {
                if (status.code == code) {
                    return status;
                }
            }
            return UNKNOWN_SERVER_ERROR;
        }
    }

    public static final String KEY_CODE = "code";
    public static final String KEY_DATA = "data";
    public static final String KEY_MD5 = "md5";

    public final Status status;
    public JSONObject data;

    public InitResult(Status status, JSONObject data) {
        this.status = status;
        this.data = data;
    }

    public static String buildRequest(JSONObject cached) {
        JSONObject request = new JSONObject();
        try {
            // The hash is taken over the JSON text as toString prints it, so the same fields in a
            // different key order give a different hash; if the put fails, the body is {}.
            request.put(KEY_MD5, cached == null ? "" : HashUtils.hash(cached.toString()));
        } catch (JSONException e) {
        }
        return request.toString();
    }

    public static InitResult parse(String response) throws JSONException {
        JSONObject json = new JSONObject(response);
        // A reply without code, such as {"data":{}}, is NOT_FOUND and carries no data even when
        // data is present.
        if (!json.has(KEY_CODE)) {
            return new InitResult(Status.NOT_FOUND, null);
        }
        // optJSONObject gives null when data is missing or is not an object; getInt throws
        // JSONException for a non-numeric code, and an invalid response text already throws in the
        // constructor.
        return new InitResult(Status.of(json.getInt(KEY_CODE)), json.optJSONObject(KEY_DATA));
    }

    public Status getStatus() {
        return status;
    }

    /**
     * The configuration this result carries: the reply's own (SUCCESS) or the cached one
     * (DATA_NO_CHANGE); null after an error.
     */
    public JSONObject getData() {
        return data;
    }

    /**
     * SUCCESS: the reply's own data is the configuration.
     */
    public void accept() {
        accept(data);
    }

    /**
     * DATA_NO_CHANGE: the cached configuration stands in for the reply's.
     */
    public void accept(JSONObject config) {
        this.data = config;
    }

    /**
     * An error reply carries no configuration.
     */
    public void handleError() {
        this.data = null;
    }
}
