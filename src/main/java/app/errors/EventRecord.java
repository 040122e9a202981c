/*
 * Serialises one event's type, error code, log id, version and message into a flat JSON object.
 */
package app.errors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One SDK event (type 1 for errors, see ErrorResult) as sent on ReportRequest.EVENT_CHANNEL.
 */
public class EventRecord {
    public final int type;
    public final int errorCode;
    public final String logId;
    public final String version;
    public final String message;

    public EventRecord(int type, int errorCode, String logId, String version, String message) {
        this.type = type;
        this.errorCode = errorCode;
        this.logId = logId;
        this.version = version;
        this.message = message;
    }

    /**
     * A JSON failure yields "".
     */
    public String toJsonString() {
        JSONObject json = new JSONObject();
        try {
            json.put("type", type);
            json.put("errorCode", errorCode);
            json.put("logId", logId);
            json.put("version", version);
            // org.json's put removes the key for a null value, so a null message or version is
            // left out of the JSON rather than written as null.
            json.put("message", message);
            return json.toString();
        } catch (JSONException e) {
            return "";
        }
    }
}
