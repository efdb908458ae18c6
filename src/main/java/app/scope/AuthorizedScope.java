/*
 * Checks a backend scope answer against the requested resource and builds the composite key that
 * separates local data per resource, device and person. Only parse constructs it, so every
 * instance has passed its checks.
 */
package app.scope;

import org.json.JSONObject;

/**
 * The account scope the label backend answers for one product database: the database resource,
 * this phone's executor device and the acting person's key.
 */
public final class AuthorizedScope {
    public final String resourceId;
    public final String deviceId;
    public final String actorKey;
    /**
     * Local key of resource, device and person together, so that local records and the saved
     * printer of one scope never serve another. The length prefixes keep the parts apart.
     */
    public final String scopeId;

    private AuthorizedScope(String resourceId, String deviceId, String actorKey) {
        this.resourceId = resourceId;
        this.deviceId = deviceId;
        this.actorKey = actorKey;
        // For example, resource "ab", device "d1" and actor "k" give "2:ab2:d1k". Resource "a"
        // with device "bc" gives "1:a2:bc…" instead, so split points cannot collide. The actor key
        // comes last, so it needs no prefix.
        this.scopeId = resourceId.length() + ":" + resourceId + deviceId.length() + ":" + deviceId + actorKey;
    }

    /** The answer must echo exactly the resource that was asked for and name a device and a person. */
    public static AuthorizedScope parse(String resourceId, JSONObject scope) {
        // A null scope, a null or empty requested id, or an echoed id that differs in any
        // character all throw before any field is read.
        if (scope == null || resourceId == null || resourceId.isEmpty() || !resourceId.equals(scope.optString("resource_id"))) {
            throw new SecurityException("商品数据库身份不匹配");
        }
        // optString returns an empty string for a missing key, so an absent device or actor falls
        // into the check below.
        String deviceId = scope.optString("device_id");
        String actorKey = scope.optString("actor_key");
        if (deviceId.isEmpty() || actorKey.isEmpty()) {
            throw new SecurityException("人员或设备身份无效");
        }
        return new AuthorizedScope(resourceId, deviceId, actorKey);
    }
}
