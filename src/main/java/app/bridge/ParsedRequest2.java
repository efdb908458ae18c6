package app.bridge;

import org.json.JSONException;
import org.json.JSONObject;

public final class ParsedRequest2 {
    public final String id;
    public final String action;
    public final String resourceId;
    public final JSONObject body;

    public ParsedRequest2(String id, String action, String resourceId, String requestJson) throws JSONException {
        this.id = id;
        this.action = action;
        this.resourceId = resourceId;
        // Parses at once, so malformed JSON throws from the constructor rather than later.
        this.body = new JSONObject(requestJson);
    }
}
