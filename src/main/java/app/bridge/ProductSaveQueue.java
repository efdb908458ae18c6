/*
 * Keeps pending product saves in a local SQLite table, one row per identity and job id, so they
 * survive restarts until the server outcome is settled. enqueue validates a job JSON and stores it
 * as 'queued', replacing any 'editing' draft for the same product. updateState then moves the row
 * through a fixed transition table, updateProgress records step markers, and discard or
 * deleteConfirmed remove the row. Each helper instance stamps its random sessionId on rows it
 * inserts or moves, so onOpen can tell leftover 'sending' rows from other sessions. Payloads are
 * written whole but read back in chunks by readPayload.
 */
package app.bridge;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ProductSaveQueue extends SQLiteOpenHelper {
    /**
     * Top-level keys a job may carry; enqueue rejects a job with any other key, while the keys it
     * reads with getString must also be present.
     */
    public static final HashSet allowedFields = new HashSet<>(Arrays.asList("id", "identity", "scope", "barcode", "name", "mode", "request", "followups", "snapshot", "created_at", "base"));
    /**
     * Random per helper instance and written on insert and on every state change, so 'sending'
     * rows carrying a different value belong to an earlier session.
     */
    public final String sessionId = UUID.randomUUID().toString();

    public ProductSaveQueue(Context context) {
        super(context.getApplicationContext(), "product-save-queue.sqlite", null, 1);
    }

    /**
     * Accepts 8 to 160 letters, digits, underscores or hyphens; for example "abc" is rejected as
     * too short, and null is rejected.
     */
    public static void checkSaveId(String id) {
        if (id == null || !id.matches("[A-Za-z0-9_-]{8,160}")) {
            throw new IllegalArgumentException("保存编号无效");
        }
    }

    /**
     * The identity must be a JSON array text of at most 1000 chars holding exactly two non-blank
     * entries of at most 200 chars each; ["a","b"] passes, while ["a"," "] and ["a"] fail.
     */
    public static void checkIdentity(String identity) throws JSONException {
        if (identity == null || identity.length() > 1000) {
            throw new IllegalArgumentException("保存身份无效");
        }
        JSONArray array = new JSONArray(identity);
        if (array.length() != 2) {
            throw new IllegalArgumentException("保存身份无效");
        }
        for (int i = 0; i < array.length(); i++) {
            if (array.getString(i).trim().isEmpty() || array.getString(i).length() > 200) {
                throw new IllegalArgumentException("保存身份无效");
            }
        }
    }

    @Override // android.database.sqlite.SQLiteOpenHelper
    public final void onCreate(SQLiteDatabase database) {
        // The key is the pair (identity, job_id), so the same job id may exist under different
        // identities; the index serves enqueue's lookup by identity and barcode.
        database.execSQL("CREATE TABLE jobs(identity TEXT NOT NULL,job_id TEXT NOT NULL,barcode TEXT NOT NULL,name TEXT NOT NULL,mode TEXT NOT NULL,route_scope TEXT NOT NULL,payload_json TEXT NOT NULL,state TEXT NOT NULL,error TEXT NOT NULL DEFAULT '',progress_json TEXT NOT NULL DEFAULT '{}',session_id TEXT NOT NULL,created_at TEXT NOT NULL,PRIMARY KEY(identity,job_id))");
        database.execSQL("CREATE INDEX queue_product ON jobs(identity,barcode)");
    }

    @Override // android.database.sqlite.SQLiteOpenHelper
    public final void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Throwing here makes a version bump without migration code fail to open instead of
        // dropping pending saves.
        throw new IllegalStateException("商品待保存资料需要显式迁移，不能清空");
    }

    @Override // android.database.sqlite.SQLiteOpenHelper
    public final void onOpen(SQLiteDatabase database) {
        super.onOpen(database);
        // Rows set to 'sending' by this instance keep their state because their session_id
        // matches.
        if (!database.isReadOnly()) {
            // Sends left over from an earlier session were interrupted; their outcome is unknown.
            database.execSQL("UPDATE jobs SET state='unknown',error='上次保存被中断，结果待确认' WHERE state='sending' AND session_id<>?", new Object[]{this.sessionId});
        }
    }

    /**
     * Returns the row without its payload and throws if it is absent; mutators call it after their
     * change to return the fresh row.
     */
    public final JSONObject getJob(String identity, String id) throws JSONException {
        Cursor c = getWritableDatabase().rawQuery("SELECT identity,job_id,barcode,name,mode,route_scope,state,error,progress_json,session_id,created_at FROM jobs WHERE identity=? AND job_id=?", new String[]{identity, id});
        try {
            if (c.moveToFirst()) {
                return cursorToJob(c, false);
            }
            throw new IllegalStateException("待保存资料不存在");
        } finally {
            c.close();
        }
    }

    public final JSONObject cursorToJob(Cursor c, boolean includePayload) throws JSONException {
        // With includePayload the full stored job is the base, and the column values written below
        // overwrite its keys, so columns win on conflict; session_id is selected but never copied
        // out.
        JSONObject result = includePayload ? readPayload(c.getString(c.getColumnIndexOrThrow("identity")), c.getString(c.getColumnIndexOrThrow("job_id"))) : new JSONObject();
        for (String[] pair : new String[][]{{"identity", "identity"}, {"id", "job_id"}, {"barcode", "barcode"}, {"name", "name"}, {"mode", "mode"}, {"scope", "route_scope"}, {"state", "state"}, {"error", "error"}, {"created_at", "created_at"}}) {
            result.put(pair[0], c.getString(c.getColumnIndexOrThrow(pair[1])));
        }
        JSONObject progress = new JSONObject(c.getString(c.getColumnIndexOrThrow("progress_json")));
        result.put("progress", progress);
        return result;
    }

    public final synchronized JSONObject enqueue(String identity, JSONObject job) throws JSONException {
        checkIdentity(identity);
        String id = job.getString("id");
        checkSaveId(id);
        // The identity inside the job must equal the one given, so a job cannot be filed under
        // another identity.
        if (!identity.equals(job.getString("identity"))) {
            throw new IllegalArgumentException("保存身份不匹配");
        }
        Iterator<String> fields = job.keys();
        while (fields.hasNext()) {
            if (!allowedFields.contains(fields.next())) {
                throw new IllegalArgumentException("保存资料含不允许的字段");
            }
        }
        String barcode = job.getString("barcode");
        String mode = job.getString("mode");
        String scope = job.getString("scope");
        // Barcode is 1 to 32 digits, mode is edit or create, and scope is 1 to 1000 chars.
        if (!barcode.matches("[0-9]{1,32}") || (!"edit".equals(mode) && !"create".equals(mode)) || scope.isEmpty() || scope.length() > 1000) {
            throw new IllegalArgumentException("商品保存身份无效");
        }
        JSONObject request = job.getJSONObject("request");
        JSONObject body = request.getJSONObject("body");
        String url = request.getString("url");
        String method = request.getString("method");
        // For barcode 123 the accepted shapes are PATCH /api/pos-products/123, POST
        // /api/pos-products/123/editor-save with or without ?scope=inventory, and POST
        // /api/pos-products.
        boolean edit = "PATCH".equals(method) && url.equals("/api/pos-products/" + barcode);
        boolean inventory = "POST".equals(method) && (url.equals("/api/pos-products/" + barcode + "/editor-save") || url.equals("/api/pos-products/" + barcode + "/editor-save?scope=inventory"));
        boolean create = "POST".equals(method) && url.equals("/api/pos-products");
        // The body's request_id must equal the job id, and mode create must pair with the create
        // URL; mode edit with POST /api/pos-products is rejected.
        if (!(edit || inventory || create) || !id.equals(body.optString("request_id")) || mode.equals("create") != create) {
            throw new IllegalArgumentException("商品保存请求无效");
        }
        // Only the request line and body may be stored, never headers or credentials.
        for (Iterator<String> it = request.keys(); it.hasNext(); ) {
            if (!Arrays.asList("url", "method", "body").contains(it.next())) {
                throw new IllegalArgumentException("不能保存认证信息");
            }
        }
        String payload = job.toString();
        // Caps a single payload at 32 MiB, checking the char count first and then the UTF-8 byte
        // count.
        if (payload.length() > 33554432 || payload.getBytes(StandardCharsets.UTF_8).length > 33554432) {
            throw new IllegalArgumentException("本次待保存资料过大，原输入仍保留");
        }
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // Finds rows of this identity that share the job id or the barcode, so the loop can
            // enforce one pending save per product.
            Cursor c = db.rawQuery("SELECT job_id,state FROM jobs WHERE identity=? AND (job_id=? OR barcode=?)", new String[]{identity, id, barcode});
            try {
                while (c.moveToNext()) {
                    // Reusing a job id is allowed only to promote an 'editing' draft whose stored
                    // request and barcode are identical.
                    if (c.getString(0).equals(id)) {
                        JSONObject existing = readPayload(identity, id);
                        if (!"editing".equals(c.getString(1)) || !existing.getJSONObject("request").toString().equals(request.toString()) || !barcode.equals(existing.getString("barcode"))) {
                            throw new IllegalStateException("保存编号已有未确认内容");
                        }
                    } else if (!"editing".equals(c.getString(1))) {
                        throw new IllegalStateException("这件商品已有待处理保存");
                    }
                }
            } finally {
                c.close();
            }
            // Counts every row except this product's 'editing' drafts, which this call replaces or
            // deletes; with 199 such rows the insert proceeds, with 200 it fails, and total
            // payload bytes including the new one must stay within 64 MiB.
            c = db.rawQuery("SELECT COUNT(*),COALESCE(SUM(LENGTH(CAST(payload_json AS BLOB))),0) FROM jobs WHERE NOT(identity=? AND barcode=? AND state='editing')", new String[]{identity, barcode});
            try {
                c.moveToFirst();
                if (c.getInt(0) >= 200 || c.getLong(1) + payload.getBytes(StandardCharsets.UTF_8).length > 67108864L) {
                    throw new IllegalStateException("手机待保存资料较多，请先处理待办；原输入尚未关闭");
                }
            } finally {
                c.close();
            }
            ContentValues values = new ContentValues();
            values.put("identity", identity);
            values.put("job_id", id);
            values.put("barcode", barcode);
            values.put("name", job.optString("name", barcode));
            values.put("mode", mode);
            values.put("route_scope", scope);
            values.put("payload_json", payload);
            values.put("state", "queued");
            values.put("error", "");
            values.put("progress_json", "{}");
            values.put("session_id", this.sessionId);
            values.put("created_at", Instant.now().toString());
            // CONFLICT_REPLACE overwrites the same-id 'editing' row that the check above allowed;
            // -1 signals the insert failed.
            if (db.insertWithOnConflict("jobs", null, values, SQLiteDatabase.CONFLICT_REPLACE) == -1) {
                throw new IllegalStateException("本机保存未完成，原输入仍保留");
            }
            // Drops the remaining drafts of this barcode so the new queued row is its only row.
            db.delete("jobs", "identity=? AND barcode=? AND state='editing' AND job_id<>?", new String[]{identity, barcode, id});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return getJob(identity, id);
    }

    // Reads the stored payload in chunks to stay below the cursor window size.
    public final JSONObject readPayload(String identity, String id) throws JSONException {
        StringBuilder builder = new StringBuilder();
        for (int start = 1; ; start += 131072) {
            Cursor c = getWritableDatabase().rawQuery("SELECT substr(payload_json,?,131072) FROM jobs WHERE identity=? AND job_id=?", new String[]{String.valueOf(start), identity, id});
            try {
                if (!c.moveToFirst()) {
                    // The row can vanish between chunk reads, in which case this throws instead of
                    // returning a partial payload.
                    throw new IllegalStateException("待保存资料不存在");
                }
                String chunk = c.getString(0);
                if (chunk.isEmpty()) {
                    return new JSONObject(builder.toString());
                }
                builder.append(chunk);
            } finally {
                c.close();
            }
        }
    }

    /**
     * Returns {"items": [...]} of this identity's jobs without payloads, ordered by the created_at
     * text and then job_id.
     */
    public final synchronized JSONObject list(String identity) throws JSONException {
        checkIdentity(identity);
        JSONArray result = new JSONArray();
        Cursor c = getWritableDatabase().rawQuery("SELECT identity,job_id,barcode,name,mode,route_scope,state,error,progress_json,session_id,created_at FROM jobs WHERE identity=? ORDER BY created_at,job_id", new String[]{identity});
        try {
            while (c.moveToNext()) {
                result.put(cursorToJob(c, false));
            }
            return new JSONObject().put("items", result);
        } finally {
            c.close();
        }
    }

    /**
     * Unlike getJob this returns null for a missing row, and it includes the full stored payload.
     */
    public final synchronized JSONObject find(String identity, String id) throws JSONException {
        checkIdentity(identity);
        checkSaveId(id);
        Cursor c = getWritableDatabase().rawQuery("SELECT identity,job_id,barcode,name,mode,route_scope,state,error,progress_json,session_id,created_at FROM jobs WHERE identity=? AND job_id=?", new String[]{identity, id});
        try {
            return c.moveToFirst() ? cursorToJob(c, true) : null;
        } finally {
            c.close();
        }
    }

    /**
     * Replaces the whole progress object, allowed only while the job is sending, unknown or
     * failed, and only if already recorded steps are kept.
     */
    public final synchronized JSONObject updateProgress(String identity, String id, JSONObject progress) throws JSONException {
        checkIdentity(identity);
        checkSaveId(id);
        // Progress text is capped at 262144 chars.
        if (progress.toString().length() > 262144) {
            throw new IllegalArgumentException("保存进度过大");
        }
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            JSONObject current = getJob(identity, id);
            if (!Arrays.asList("sending", "unknown", "failed").contains(current.getString("state"))) {
                throw new IllegalStateException("当前不能记录保存进度");
            }
            JSONObject old = current.getJSONObject("progress");
            // Each of these flags, once true, must stay true in the new progress.
            for (String marker : new String[]{"base_confirmed", "net_done", "image_done", "retryingUnknown"}) {
                if (old.optBoolean(marker) && !progress.optBoolean(marker)) {
                    throw new IllegalStateException("不能回退已确认的保存步骤");
                }
            }
            // Once image_query is recorded, the new progress must carry the same value.
            if (old.has("image_query") && !old.getString("image_query").equals(progress.optString("image_query"))) {
                throw new IllegalStateException("图片请求身份不能变化");
            }
            for (String marker : new String[]{"base_result", "net_request", "followup_resource", "prepared_request"}) {
                // Recorded values are compared by their string form, and a key missing from the
                // new progress compares as "", so it cannot be dropped.
                if (old.has(marker) && !old.get(marker).toString().equals(progress.opt(marker) == null ? "" : progress.opt(marker).toString())) {
                    throw new IllegalStateException("已保留的商品保存身份和请求不能变化");
                }
            }
            ContentValues values = new ContentValues();
            values.put("progress_json", progress.toString());
            db.update("jobs", values, "identity=? AND job_id=?", new String[]{identity, id});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return getJob(identity, id);
    }

    /**
     * expected is a comma-separated list of states the caller believes current, such as
     * "queued,failed"; any other current state throws.
     */
    public final synchronized JSONObject updateState(String identity, String id, String expected, String state, String error) throws JSONException {
        checkIdentity(identity);
        checkSaveId(id);
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            JSONObject current = getJob(identity, id);
            String currentState = current.getString("state");
            if (!Arrays.asList(expected.split(",")).contains(currentState)) {
                throw new IllegalStateException("待保存状态已经变化");
            }
            // Allowed moves are queued to sending or failed, sending to queued, unknown, failed or
            // confirmed, failed to queued or editing, and unknown to queued; && binds tighter than
            // ||, so each pair stands alone.
            if (currentState.equals("queued") && Arrays.asList("sending", "failed").contains(state) || currentState.equals("sending") && Arrays.asList("queued", "unknown", "failed", "confirmed").contains(state) || currentState.equals("failed") && Arrays.asList("queued", "editing").contains(state) || currentState.equals("unknown") && state.equals("queued")) {
                ContentValues values = new ContentValues();
                values.put("state", state);
                // Null becomes "", and longer errors keep their first 2000 chars.
                values.put("error", error == null ? "" : error.substring(0, Math.min(error.length(), 2000)));
                values.put("session_id", this.sessionId);
                // Conditioning on the state just read makes the update match zero rows if the
                // state changed meanwhile, so nothing commits.
                if (db.update("jobs", values, "identity=? AND job_id=? AND state=?", new String[]{identity, id, currentState}) != 1) {
                    throw new IllegalStateException("保存状态未确认");
                }
                db.setTransactionSuccessful();
                return getJob(identity, id);
            }
            throw new IllegalStateException("不允许改变此保存状态");
        } finally {
            db.endTransaction();
        }
    }

    public final synchronized void discard(String identity, String id) throws JSONException {
        checkIdentity(identity);
        checkSaveId(id);
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            JSONObject current = getJob(identity, id);
            JSONObject progress = current.getJSONObject("progress");
            String state = current.getString("state");
            // Discard is allowed for editing, failed or unknown rows and for queued create jobs,
            // and never once the base save is confirmed or an existing_review is recorded.
            if ((!"queued".equals(state) || !"create".equals(current.getString("mode"))) && !Arrays.asList("editing", "failed", "unknown").contains(state) || progress.optBoolean("base_confirmed") || progress.has("existing_review")) {
                throw new IllegalStateException("原保存状态已变化，请重新核对");
            }
            // Records the discarded id in a table created on first use, which keeps only the 200
            // newest entries by discarded_at.
            db.execSQL("CREATE TABLE IF NOT EXISTS discarded_save_requests(identity TEXT NOT NULL, job_id TEXT NOT NULL, discarded_at TEXT NOT NULL, PRIMARY KEY(identity,job_id))");
            db.execSQL("INSERT OR REPLACE INTO discarded_save_requests(identity,job_id,discarded_at) VALUES(?,?,?)", new Object[]{identity, id, Instant.now().toString()});
            db.execSQL("DELETE FROM discarded_save_requests WHERE rowid NOT IN (SELECT rowid FROM discarded_save_requests ORDER BY discarded_at DESC,rowid DESC LIMIT 200)");
            // Deleting only in the state read above means a concurrent change rolls back the whole
            // discard, record included.
            if (db.delete("jobs", "identity=? AND job_id=? AND state=?", new String[]{identity, id, state}) != 1) {
                throw new IllegalStateException("手机暂存状态已变化");
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public final synchronized void deleteConfirmed(String identity, String id) throws JSONException {
        checkIdentity(identity);
        checkSaveId(id);
        // Only rows already in the 'confirmed' state are removed; a missing row or any other state
        // throws.
        if (getWritableDatabase().delete("jobs", "identity=? AND job_id=? AND state='confirmed'", new String[]{identity, id}) != 1) {
            throw new IllegalStateException("只能清理电脑已确认的保存记录");
        }
    }
}
