/*
 * Maps a JSONObject to one string field: kind 0 reads path and any other kind reads key, and
 * optString gives an empty string when the field is missing.
 */
package app.bridge;

import java.util.function.Function;

import org.json.JSONObject;

public final class JsonFieldExtractor implements Function {
    public final int kind;

    public JsonFieldExtractor(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object apply(Object e) {
        JSONObject object = (JSONObject) e;
        switch (kind) {
            case 0 -> {
                return object.optString("path");
            }
            default -> {
                return object.optString("key");
            }
        }
    }
}
