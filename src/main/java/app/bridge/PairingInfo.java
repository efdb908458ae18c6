/*
 * Holds a label, a version number and the payload string parsed into a JSONObject. Malformed
 * payload text makes the constructor throw JSONException.
 */
package app.bridge;

import org.json.JSONException;
import org.json.JSONObject;

public final class PairingInfo {
    public final String label;
    public final JSONObject payload;
    public final int version;

    public PairingInfo(String label, String payload, int version) throws JSONException {
        this.label = label;
        this.version = version;
        this.payload = new JSONObject(payload);
    }
}
