/*
 * Parses an operator and host context from a JSON payload and keeps the ids needed to check a
 * later payload against it. The constructor reads required strings through requireField and takes
 * catalog, account and legacy device ids as optional. It also parses the expiry, collects
 * permissions and joins five ids into contextKey. verifyIdentity compares another payload with the
 * stored values and throws SecurityException on any mismatch.
 */
package app.bridge;

import java.time.Instant;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class OperatorContext {
  public final long pageVersion;
  public final String physicalStoreId, resourceId, operatorId, deviceId, hostId, catalogId, accountKey, legacyDeviceId, contextKey;
  public final long expiresAtMillis;
  public final JSONObject legacyReceiptHashes;
  public final HashSet<String> permissions = new HashSet<>();

  public OperatorContext(
    JSONObject payload,
    long pageVersion
  ) throws JSONException {
    this.pageVersion = pageVersion;
    // Re-parsing the serialized text gives a separate copy, so later edits to the payload's nested
    // object do not reach this field; an absent or non-object value yields an empty object.
    legacyReceiptHashes = payload.optJSONObject("legacy_receipt_hashes") == null ?
      new JSONObject() :
      new JSONObject(
        payload.getJSONObject("legacy_receipt_hashes").toString()
      );
    physicalStoreId = requireField("physical_store_id", payload);
    resourceId = requireField("resource_id", payload);
    operatorId = requireField("operator_id", payload);
    deviceId = requireField("device_id", payload);
    hostId = requireField("host_id", payload);
    // These four are only checked for presence and non-blank text; their values are not kept.
    requireField("host_generation", payload);
    requireField("permission_version", payload);
    requireField("credential_version", payload);
    requireField("permit_version", payload);
    // optString returns an empty string for absent keys, so these may be empty, and verifyIdentity
    // then rejects every payload.
    String storeId = payload.optString("catalog_id"), account = payload.optString(
      "account_key"
    );
    catalogId = storeId;
    accountKey = account;
    legacyDeviceId = payload.optString("legacy_device_id");
    expiresAtMillis = Instant.parse(requireField("expires_at", payload)).toEpochMilli();
    JSONArray list = payload.getJSONArray("permissions");
    for (int i = 0; i < list.length(); i++) {
      permissions.add(list.getString(i));
    }
    // JSON encoding quotes and escapes each id, so different tuples cannot share a key.
    contextKey = new JSONArray()
      .put(physicalStoreId)
      .put(resourceId)
      .put(hostId)
      .put(operatorId)
      .put(deviceId)
      .toString();
  }

  /**
   * A missing field throws JSONException from getString, while whitespace-only text throws the
   * unchecked SecurityException.
   */
  public static String requireField(
    String field,
    JSONObject payload
  ) throws JSONException {
    String value = payload.getString(field);
    if (value.trim().isEmpty()) throw new SecurityException("主机上下文不完整");
    return value;
  }

  /**
   * store_id is matched against catalogId, and device_id against legacyDeviceId when non-empty,
   * else deviceId; e.g. with no legacy id and deviceId "d1", device_id must be "d1".
   */
  public final void verifyIdentity(JSONObject payload) {
    if (
      catalogId.isEmpty() ||
      accountKey.isEmpty() ||
      !catalogId.equals(payload.optString("store_id")) ||
      !accountKey.equals(payload.optString("account_key")) ||
      !resourceId.equals(payload.optString("resource_id")) ||
      !(legacyDeviceId.isEmpty() ? deviceId : legacyDeviceId).equals(
        payload.optString("device_id")
      )
    ) throw new SecurityException("原交易身份尚未核对");
  }
}
