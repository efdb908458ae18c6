/*
 * Holds a generation number, an AuthorizedScope parsed from the config's "scope" object and a
 * signature, and a private copy of the config. findProfile returns a copy of the first profile
 * that has the requested id, has can_print, targets ANDROID_BLUETOOTH, and names this scope's
 * device. When no profile matches it throws SecurityException.
 */
package app.bridge;

import app.scope.AuthorizedScope;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PrinterConfig {
    public final JSONObject configJson;
    public final long generation;
    public final AuthorizedScope scope;

    public PrinterConfig(long generation, String scopeSignature, JSONObject config) throws JSONException {
        scope = AuthorizedScope.parse(scopeSignature, config.getJSONObject("scope"));
        // The toString round trip makes a separate copy, so later changes to the caller's object
        // do not reach this config.
        configJson = new JSONObject(config.toString());
        this.generation = generation;
    }

    public final JSONObject findProfile(String profileId) throws JSONException {
        JSONArray profiles = configJson.getJSONArray("profiles");
        for (int i = 0; i < profiles.length(); i++) {
            JSONObject profile = profiles.getJSONObject(i);
            if (profileId.equals(profile.optString("id"))
                    && profile.optBoolean("can_print")
                    && "ANDROID_BLUETOOTH".equals(profile.optString("target_kind"))
                    && scope.deviceId.equals(profile.optString("target_device_id"))) {
                // A copy is returned so callers cannot modify the stored profile.
                return new JSONObject(profile.toString());
            }
        }
        throw new SecurityException("本机打印设置尚未就绪");
    }

}
