/*
 * Storage contract for one JSON object that AuthTask reads and refreshes.
 */
package auth;

import org.json.JSONObject;

public interface JsonStore {
    JSONObject read();
    void write(JSONObject j);
}
