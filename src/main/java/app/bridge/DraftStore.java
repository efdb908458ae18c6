/*
 * Keeps offline product edit drafts in one local SQLite table, one row per resource, user, device
 * and barcode, each holding a base snapshot, the accumulated field changes, a request id and a
 * sync status. upsertChanges checks the incoming changes, merges them into an existing pending row
 * inside a transaction and writes the row with a fresh timestamp. createFromOnline is a guarded
 * way in that refuses any existing draft and stores the new one as "unknown". updateStatus and
 * deleteDraft act only while the caller's request id still matches the row. Every public method is
 * synchronized on the store, and every identifier passes through cleanId first.
 */
package app.bridge;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DraftStore extends SQLiteOpenHelper {
    /**
     * Product fields that a changes object may carry; upsertChanges handles the two category keys
     * separately and rejects any other key not listed here.
     */
    public static final HashSet<String> editableFields = new HashSet<>(Arrays.asList("name", "short_name", "category_code", "subcategory_code", "unit_code", "specification", "retail_price", "cost_price", "safe_stock", "additional_info", "carton_price", "carton_quantity", "total_fee_percent", "profit_percent", "promotion_start_quantity", "promotion_price", "product_form", "carton_length_cm", "carton_width_cm", "carton_height_cm", "pallet_carton_count", "package_weight_kg", "editor_note", "editor_supplier_name"));

    /** Always nine fraction digits, so updated_at sorts as text in time order. */
    public static final DateTimeFormatter UPDATED_AT = new DateTimeFormatterBuilder().appendInstant(9).toFormatter();

    /**
     * Supplies the base snapshot when upsertChanges is called without one.
     */
    public final LocalPosDatabase source;

    public DraftStore(Context context, LocalPosDatabase source) {
        // Version 1; raising it makes onUpgrade run, which throws rather than dropping stored
        // drafts.
        super(context.getApplicationContext(), "offline-product-drafts.sqlite", null, 1);
        this.source = source;
    }

    @Override public final void onCreate(SQLiteDatabase db) {
        // The composite primary key allows one draft per resource, user, device and barcode; the
        // CONFLICT_REPLACE insert in upsertChanges relies on it to overwrite that row.
        db.execSQL("CREATE TABLE drafts(resource TEXT NOT NULL,user_id TEXT NOT NULL,device_id TEXT NOT NULL,barcode TEXT NOT NULL,base_json TEXT NOT NULL,changes_json TEXT NOT NULL,request_id TEXT NOT NULL,status TEXT NOT NULL,updated_at TEXT NOT NULL,PRIMARY KEY(resource,user_id,device_id,barcode))");
    }

    @Override public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Refuses any version change, so existing drafts are never discarded by an automatic
        // upgrade; a migration has to be written explicitly.
        throw new IllegalStateException("离线商品草稿格式需要显式迁移，不能清空");
    }

    /**
     * Returns {"items":[...]} ordered by updated_at, then barcode, with an empty array when
     * nothing matches; a blank or overlong identifier throws before any query.
     */
    public final synchronized JSONObject listDrafts(String resource, String userId, String deviceId)
            throws JSONException {
        String[] arguments = new String[] {cleanId(resource), cleanId(userId), cleanId(deviceId)};
        JSONArray items = new JSONArray();

        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT resource,user_id,device_id,barcode,base_json,changes_json,request_id," +
                        "status,updated_at FROM drafts WHERE resource=? AND user_id=? AND device_id=?" +
                        " ORDER BY updated_at,barcode",
                arguments
        )) {
            while (cursor.moveToNext()) items.put(draftFromRow(cursor));
        }
        return new JSONObject().put("items", items);
    }

    /**
     * When found, returns the draft object itself as built by draftFromRow; otherwise it returns
     * {"draft": null}, so callers must tell the two shapes apart.
     */
    public final synchronized JSONObject findDraft(String resource, String userId, String deviceId, String barcode)
            throws JSONException {
        String[] arguments = new String[] {
                cleanId(resource), cleanId(userId), cleanId(deviceId), cleanId(barcode)
        };

        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT resource,user_id,device_id,barcode,base_json,changes_json,request_id," +
                        "status,updated_at FROM drafts WHERE resource=? AND user_id=? AND device_id=?" +
                        " AND barcode=?",
                arguments
        )) {
            if (cursor.moveToFirst()) return draftFromRow(cursor);
            return new JSONObject().put("draft", JSONObject.NULL);
        }
    }

    public final synchronized JSONObject upsertChanges(
            String resource,
            String userId,
            String deviceId,
            String barcode,
            JSONObject changes,
            String requestId,
            String status,
            JSONObject base
    ) throws JSONException {
        String cleanResource = cleanId(resource);
        String cleanUserId = cleanId(userId);
        String cleanDeviceId = cleanId(deviceId);
        String cleanBarcode = cleanId(barcode);
        // The barcode limit of 128 is tighter than cleanId's 160; empty changes are rejected, and
        // the serialized changes may not exceed 16000 characters.
        if (
                cleanBarcode.length() > 128 ||
                        changes.length() == 0 ||
                        changes.toString().length() > 16000
        ) {
            throw new IllegalArgumentException("离线商品修改内容无效");
        }
        // The two category keys are exclusive within one call; the merge below also keeps at most
        // one of them in the stored row.
        if (
                changes.has("expected_category_snapshot") &&
                        changes.has("category_snapshot_required")
        ) {
            throw new IllegalArgumentException("离线分类凭据不能同时使用两种来源");
        }

        Iterator<String> iterator = changes.keys();
        while (iterator.hasNext()) {
            String field = iterator.next();
            Object value = changes.get(field);
            if ("expected_category_snapshot".equals(field)) {
                // Only a string of exactly 64 lowercase hex characters passes; uppercase or any
                // other length throws.
                if (
                        !(value instanceof String) ||
                                !((String) value).matches("[a-f0-9]{64}")
                ) {
                    throw new IllegalArgumentException("离线分类凭据无效，请重新核对分类");
                }
            } else if ("category_snapshot_required".equals(field)) {
                // Only the boolean false is accepted; true, the string "false" or a number all
                // throw.
                if (!Boolean.FALSE.equals(value)) {
                    throw new IllegalArgumentException("离线分类来源无效，请重新核对分类");
                }
            } else {
                if (!editableFields.contains(field)) {
                    throw new IllegalArgumentException("该商品字段不能离线修改");
                }
                // Values must be scalars or JSON null, so nested objects and arrays are rejected.
                if (
                        value != JSONObject.NULL &&
                                !(value instanceof String) &&
                                !(value instanceof Number) &&
                                !(value instanceof Boolean)
                ) {
                    throw new IllegalArgumentException("离线商品字段格式无效");
                }
                if (value instanceof String && ((String) value).length() > 2000) {
                    throw new IllegalArgumentException("离线商品字段过长");
                }
            }
        }

        // The base is chosen before the transaction, but when a row already exists the stored base
        // replaces it below, so a caller's base only takes effect for a new row.
        JSONObject lockedBase = base != null
                ? base
                : source.offlineProductForEdit(cleanResource, cleanBarcode);
        SQLiteDatabase database = getWritableDatabase();

        database.beginTransaction();
        try {
            try (Cursor cursor = database.rawQuery(
                    "SELECT base_json,changes_json,status FROM drafts WHERE resource=?" +
                            " AND user_id=? AND device_id=? AND barcode=?",
                    new String[] {cleanResource, cleanUserId, cleanDeviceId, cleanBarcode}

            )) {
                if (cursor.moveToFirst()) {
                    // A row in any status other than pending blocks merging; the exception skips
                    // setTransactionSuccessful, so endTransaction rolls back and nothing is
                    // written.
                    if (!"pending".equals(cursor.getString(2))) {
                        throw new IllegalStateException("上次同步结果尚未确认，草稿已保留");
                    }
                    // Keeping the first stored base means the merged changes stay relative to the
                    // original snapshot.
                    lockedBase = new JSONObject(cursor.getString(0));
                    JSONObject merged = new JSONObject(cursor.getString(1));
                    // Drops the opposite category key so the pair stays exclusive after merging,
                    // e.g. stored {"name":"A","category_snapshot_required":false} plus new
                    // {"expected_category_snapshot":…} becomes
                    // {"name":"A","expected_category_snapshot":…}.
                    if (changes.has("expected_category_snapshot")) {
                        merged.remove("category_snapshot_required");
                    }
                    if (changes.has("category_snapshot_required")) {
                        merged.remove("expected_category_snapshot");
                    }
                    // New values overwrite keys of the same name; stored keys absent from this
                    // call are kept.
                    Iterator<String> keys = changes.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        merged.put(key, changes.get(key));
                    }
                    changes = merged;
                }
            }

            ContentValues values = new ContentValues();
            values.put("resource", cleanResource);
            values.put("user_id", cleanUserId);
            values.put("device_id", cleanDeviceId);
            values.put("barcode", cleanBarcode);
            values.put("base_json", lockedBase.toString());
            values.put("changes_json", changes.toString());
            // A null request id gets a random UUID, even when merging into an existing row, so
            // holders of the old id then fail in updateStatus and deleteDraft.
            values.put(
                    "request_id",
                    requestId == null ? UUID.randomUUID().toString() : requestId
            );
            // Written as passed; createFromOnline passes "unknown", which blocks later merges
            // until updateStatus moves the row on.
            values.put("status", status);
            values.put("updated_at", UPDATED_AT.format(Instant.now()));
            // REPLACE deletes any row with the same key and inserts this one in its place.
            database.insertWithOnConflict(
                    "drafts",
                    null,
                    values,
                    SQLiteDatabase.CONFLICT_REPLACE
            );
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        // Reads the committed row back so the caller gets the same shape findDraft returns.
        return findDraft(cleanResource, cleanUserId, cleanDeviceId, cleanBarcode);
    }

    public final synchronized JSONObject createFromOnline(
            String resource,
            String userId,
            String deviceId,
            String barcode,
            JSONObject changes,
            String requestId,
            JSONObject onlineSnapshot
    ) throws JSONException {
        // Unlike upsertChanges, a null or blank request id is rejected here rather than replaced
        // by a UUID.
        String cleanRequestId = cleanId(requestId);
        if (cleanRequestId.length() > 160) {
            throw new IllegalArgumentException("保存编号无效");
        }
        // The snapshot must stay within 32000 characters, its barcode must equal the raw argument
        // (untrimmed, so " 123" does not match "123"), and gid must be positive; optLong yields 0
        // when gid is missing.
        if (
                onlineSnapshot.toString().length() > 32000 ||
                        !barcode.equals(onlineSnapshot.optString("barcode")) ||
                        onlineSnapshot.optLong("gid") <= 0
        ) {
            throw new IllegalArgumentException("线上商品原始资料不完整，未写入手机草稿");
        }
        String[] arguments = new String[] {
                cleanId(resource), cleanId(userId), cleanId(deviceId),
                cleanId(barcode)
        };
        // Any existing row, whatever its status, stops creation so the earlier draft is left
        // untouched.
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT status FROM drafts WHERE resource=? AND user_id=? AND device_id=? AND barcode=?",
                arguments
        )) {
            if (cursor.moveToFirst()) {
                throw new IllegalStateException("该商品已有手机草稿，请先核对，原草稿未被覆盖");
            }
        }
        // Stored as "unknown"; the draft reaches pending only after a conflict, via updateStatus.
        return upsertChanges(
                arguments[0],
                arguments[1],
                arguments[2],
                arguments[3],
                changes,
                cleanRequestId,
                "unknown",
                onlineSnapshot
        );
    }

    public final synchronized JSONObject updateStatus(
            String resource,
            String userId,
            String deviceId,
            String barcode,
            String requestId,
            String status
    ) throws JSONException {
        // Accepts only these four statuses.
        if (
                !"pending".equals(status) &&
                        !"unknown".equals(status) &&
                        !"conflict".equals(status) &&
                        !"synced".equals(status)
        ) {
            throw new IllegalArgumentException("草稿状态无效");
        }
        String cleanResource = cleanId(resource);
        String cleanUserId = cleanId(userId);
        String cleanDeviceId = cleanId(deviceId);
        String cleanBarcode = cleanId(barcode);
        String currentStatus;
        // The row must still carry the caller's request id; otherwise the draft was replaced or
        // removed.
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT status FROM drafts WHERE resource=? AND user_id=? AND device_id=?" +
                        " AND barcode=? AND request_id=?",
                new String[] {cleanResource, cleanUserId, cleanDeviceId, cleanBarcode, cleanId(requestId)}
        )) {
            if (!cursor.moveToFirst()) throw new IllegalStateException("草稿已变化，请重新读取");
            currentStatus = cursor.getString(0);
        }
        // Resubmission is allowed only from conflict: unknown to pending throws, while conflict to
        // pending succeeds.
        if ("pending".equals(status) && !"conflict".equals(currentStatus)) {
            throw new IllegalStateException("保存结果尚未确认，不能重新提交");
        }
        ContentValues values = new ContentValues();
        values.put("status", status);
        // A resubmission gets a fresh request id.
        if ("pending".equals(status)) {
            // The caller's old id stops matching, so earlier replies can no longer update or
            // delete this draft.
            values.put("request_id", UUID.randomUUID().toString());
        }
        values.put("updated_at", UPDATED_AT.format(Instant.now()));
        // Matched on the old request id, so a row changed between the read above and this update
        // yields 0 and throws.
        int changed = getWritableDatabase().update(
                "drafts",
                values,
                "resource=? AND user_id=? AND device_id=? AND barcode=? AND request_id=?",
                new String[] {cleanResource, cleanUserId, cleanDeviceId, cleanBarcode, cleanId(requestId)}
        );
        if (changed != 1) throw new IllegalStateException("草稿已变化，请重新读取");
        return findDraft(cleanResource, cleanUserId, cleanDeviceId, cleanBarcode);
    }

    /**
     * Deletes only the row whose request id still matches; zero rows deleted means the draft
     * changed, and that throws.
     */
    public final synchronized void deleteDraft(String resource, String userId, String deviceId, String barcode, String requestId) {
        String[] arguments = new String[] {
                cleanId(resource), cleanId(userId), cleanId(deviceId),
                cleanId(barcode), cleanId(requestId)
        };
        int deleted = getWritableDatabase().delete(
                "drafts",
                "resource=? AND user_id=? AND device_id=? AND barcode=? AND request_id=?",
                arguments
        );

        if (deleted != 1) throw new IllegalStateException("草稿已变化，请重新读取");
    }

    /**
     * Trims the value; null, blank or longer than 160 characters throws, so "  abc " becomes
     * "abc".
     */
    public static String cleanId(String value) {
        String cleaned = value == null ? "" : value.trim();
        if (cleaned.isEmpty() || cleaned.length() > 160) {
            throw new IllegalArgumentException("离线草稿身份无效");
        }
        return cleaned;
    }

    /**
     * Column positions follow the SELECT lists in this class; the resource column is exposed as
     * "resource_id", and base and changes are parsed back into objects.
     */
    public static JSONObject draftFromRow(Cursor cursor) throws JSONException {
        return new JSONObject()
                .put("resource_id", cursor.getString(0))
                .put("user_id", cursor.getString(1))
                .put("device_id", cursor.getString(2))
                .put("barcode", cursor.getString(3))
                .put("base", new JSONObject(cursor.getString(4)))
                .put("changes", new JSONObject(cursor.getString(5)))
                .put("request_id", cursor.getString(6))
                .put("status", cursor.getString(7))
                .put("updated_at", cursor.getString(8));
    }

}
