/*
 * Exercises offline product drafts and the product save queue through the same bridge, reusing
 * ProductBackupJobsTest's helpers and its committed three-product backup. Drafts are keyed by
 * scope, user U, device D and barcode. markProductDraft moves them between pending, unknown,
 * conflict and synced, and it only acts when given the draft's current request id. Save jobs are
 * keyed by the identity array ID and a job id, and each holds a request to replay.
 * transitionProductSaveJob moves a job only when its current state is in the comma-separated
 * from-list and the move itself is allowed. Checkpoints can only add to a job's progress, never
 * step back.
 */
package app.bridge;

import static app.bridge.ProductBackupJobsTest.SCOPE;
import static app.bridge.ProductBackupJobsTest.bridge;
import static app.bridge.ProductBackupJobsTest.completeBackup;
import static app.bridge.ProductBackupJobsTest.json;
import static app.bridge.ProductBackupJobsTest.product;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Offline product drafts and the product save queue, through window.JalvaliaAndroid. */
@RunWith(RobolectricTestRunner.class)
public class ProductEditJobsTest {
    static final String U = "clerk-1";
    static final String D = "device-1";
    /**
     * The save-job calls parse the identity as a JSON array text; the last check of
     * aQueuedSaveIsSentCheckpointedConfirmedAndRemoved shows that a plain scope string fails this
     * parse.
     */
    static final String ID = "[\"store-7\",\"clerk-1\"]";

    /**
     * The request body repeats the job id as request_id and a fixed price. Mode, method and url
     * vary between tests because the queue accepts only some combinations: create with PATCH on a
     * product url is refused, while create with POST to the collection is accepted.
     */
    static String job(String id, String barcode, String mode, String method, String url) throws Exception {
        return new JSONObject().put("id", id).put("identity", ID).put("scope", SCOPE).put("barcode", barcode)
                .put("name", "Apple juice").put("mode", mode)
                .put("request", new JSONObject().put("url", url).put("method", method)
                        .put("body", new JSONObject().put("request_id", id).put("retail_price", 9)))
                .toString();
    }

    @Test
    public void draftsAreSavedOverTheBackupMarkedAndRemoved() throws Exception {
        JsBridge js = bridge();
        // Drafts take their base from the committed backup row, so the backup must be complete
        // first.
        completeBackup(js);
        assertEquals("{\"items\":[]}", js.listProductDrafts(SCOPE, U, D));
        assertEquals("{\"draft\":null}", js.readProductDraft(SCOPE, U, D, "111"));

        // A first save creates a pending draft whose base copies the backup row, including gid 7.
        JSONObject saved = json(js.saveProductDraft(SCOPE, U, D, "111", "{\"retail_price\":9.5}"));
        assertEquals("pending", saved.getString("status"));
        assertEquals(7, saved.getJSONObject("base").getLong("gid"));
        // A second save merges into the existing changes: the earlier retail_price 9.5 stays and
        // the name is added.
        JSONObject merged = json(js.saveProductDraft(SCOPE, U, D, "111", "{\"name\":\"Apple juice 1L\"}"));
        assertEquals(9.5, merged.getJSONObject("changes").getDouble("retail_price"), 0);
        assertEquals("Apple juice 1L", merged.getJSONObject("changes").getString("name"));
        // readProductDraft returns exactly the text the last save returned.
        assertEquals(merged.toString(), js.readProductDraft(SCOPE, U, D, "111"));
        assertEquals(1, json(js.listProductDrafts(SCOPE, U, D)).getJSONArray("items").length());

        // Fields outside the editor's list and products the backup cannot edit are refused.
        assertEquals("{\"error\":\"该商品字段不能离线修改\"}", js.saveProductDraft(SCOPE, U, D, "111", "{\"gid\":1}"));
        // 333 lacks the editor marker, so a draft for it is refused before any change is checked.
        assertEquals("{\"error\":\"商品资料尚未补齐，请在线更新备份后再离线修改\"}",
                js.saveProductDraft(SCOPE, U, D, "333", "{\"name\":\"x\"}"));

        // Arg 5 of mark is the draft's request id, arg 6 the new status.
        String sent = merged.getString("request_id");
        assertEquals("unknown", json(js.markProductDraft(SCOPE, U, D, "111", sent, "unknown")).getString("status"));
        assertEquals("{\"error\":\"上次同步结果尚未确认，草稿已保留\"}", js.saveProductDraft(SCOPE, U, D, "111", "{\"name\":\"y\"}"));
        assertEquals("{\"error\":\"保存结果尚未确认，不能重新提交\"}", js.markProductDraft(SCOPE, U, D, "111", sent, "pending"));
        js.markProductDraft(SCOPE, U, D, "111", sent, "conflict");
        JSONObject again = json(js.markProductDraft(SCOPE, U, D, "111", sent, "pending"));
        assertEquals("pending", again.getString("status"));
        assertNotEquals(sent, again.getString("request_id"));

        assertEquals("{\"error\":\"草稿已变化，请重新读取\"}", js.removeProductDraft(SCOPE, U, D, "111", sent));
        assertEquals("{\"ok\":true}", js.removeProductDraft(SCOPE, U, D, "111", again.getString("request_id")));
        assertEquals("{\"items\":[]}", js.listProductDrafts(SCOPE, U, D));
        // Harmless mistake: marking an unknown draft.
        assertEquals("{\"error\":\"草稿已变化，请重新读取\"}", js.markProductDraft(SCOPE, U, D, "222", "any-id", "synced"));
    }

    @Test
    public void anUncertainSaveKeepsTheOnlineSnapshotAndNeverOverwrites() throws Exception {
        JsBridge js = bridge();
        String snapshot = product("222", "Banana", 8, "2026-01-12", true).toString();
        // The snapshot carries barcode 111 while the draft is for 222, so it is refused and
        // nothing is written.
        assertEquals("{\"error\":\"线上商品原始资料不完整，未写入手机草稿\"}", js.saveUncertainProductDraft(SCOPE, U, D, "222",
                "{\"retail_price\":4}", "req-1", product("111", "Apple juice", 7, "2026-01-12", true).toString()));
        // No complete backup is needed: the online snapshot is the base.
        JSONObject draft = json(js.saveUncertainProductDraft(SCOPE, U, D, "222", "{\"retail_price\":4}", "req-1", snapshot));
        assertEquals("unknown", draft.getString("status"));
        assertEquals("req-1", draft.getString("request_id"));
        assertEquals("2026-01-12", draft.getJSONObject("base").getString("updated_at"));
        // A second uncertain save for the same barcode is refused, and the first draft keeps its
        // request id.
        assertEquals("{\"error\":\"该商品已有手机草稿，请先核对，原草稿未被覆盖\"}",
                js.saveUncertainProductDraft(SCOPE, U, D, "222", "{\"retail_price\":5}", "req-2", snapshot));
        // An empty change set gets the invalid-changes message even though the snapshot is null.
        assertEquals("{\"error\":\"商品修改内容无效\"}", js.saveUncertainProductDraft(SCOPE, U, D, "222", "{}", "req-3", null));
        // Marking with the stored req-1 moves the unknown draft to synced.
        assertEquals("synced", json(js.markProductDraft(SCOPE, U, D, "222", "req-1", "synced")).getString("status"));
    }

    @Test
    public void aQueuedSaveIsSentCheckpointedConfirmedAndRemoved() throws Exception {
        JsBridge js = bridge();
        // A new job starts queued with an empty progress object.
        JSONObject saved = json(js.saveProductSaveJob(ID, job("save-0001", "111", "edit", "PATCH", "/api/pos-products/111")));
        assertEquals("queued", saved.getString("state"));
        assertEquals("{}", saved.getJSONObject("progress").toString());
        assertEquals(1, json(js.listProductSaveJobs(ID)).getJSONArray("items").length());
        JSONObject read = json(js.readProductSaveJob(ID, "save-0001"));
        assertEquals("PATCH", read.getJSONObject("request").getString("method"));
        assertEquals("queued", read.getString("state"));

        // The from-list "queued,failed" contains the current queued state, so the move to sending
        // succeeds.
        assertEquals("sending", json(js.transitionProductSaveJob(ID, "save-0001", "queued,failed", "sending", null)).getString("state"));
        JSONObject checked = json(js.checkpointProductSaveJob(ID, "save-0001", "{\"base_confirmed\":true,\"net_request\":\"n1\"}"));
        assertTrue(checked.getJSONObject("progress").getBoolean("base_confirmed"));
        // Once base_confirmed is true, a checkpoint that leaves it out is refused as a step back.
        assertEquals("{\"error\":\"不能回退已确认的保存步骤\"}", js.checkpointProductSaveJob(ID, "save-0001", "{\"net_request\":\"n1\"}"));
        // A net_request already recorded cannot change from n1 to n2.
        assertEquals("{\"error\":\"已保留的商品保存身份和请求不能变化\"}",
                js.checkpointProductSaveJob(ID, "save-0001", "{\"base_confirmed\":true,\"net_request\":\"n2\"}"));
        // A job that is sending cannot be discarded.
        assertEquals("{\"error\":\"原保存状态已变化，请重新核对\"}", js.discardEditingProductSaveJob(ID, "save-0001"));

        assertEquals("{\"error\":\"只能清理电脑已确认的保存记录\"}", js.removeConfirmedProductSaveJob(ID, "save-0001"));
        assertEquals("confirmed", json(js.transitionProductSaveJob(ID, "save-0001", "sending", "confirmed", "")).getString("state"));
        assertEquals("{\"ok\":true}", js.removeConfirmedProductSaveJob(ID, "save-0001"));
        // Reading a removed job returns the text null rather than an error object.
        assertEquals("null", js.readProductSaveJob(ID, "save-0001"));
        // Harmless mistake: a scope that is not the identity array reaches the page as the
        // parser's message.
        assertTrue(json(js.listProductSaveJobs("store-7")).getString("error").contains("JSONArray"));
    }

    @Test
    public void theQueueKeepsOneSavePerProductItsRoutesAndItsMoves() throws Exception {
        JsBridge js = bridge();
        // Create mode with PATCH to a single product's url is refused as an invalid request.
        assertEquals("{\"error\":\"商品保存请求无效\"}", js.saveProductSaveJob(ID, job("save-0002", "111", "create", "PATCH", "/api/pos-products/111")));
        JSONObject withHeaders = json(job("save-0002", "111", "edit", "PATCH", "/api/pos-products/111"));
        // A request that carries a Cookie header is refused, so credentials never enter the stored
        // queue.
        withHeaders.getJSONObject("request").put("headers", new JSONObject().put("Cookie", "sid=1"));
        assertEquals("{\"error\":\"不能保存认证信息\"}", js.saveProductSaveJob(ID, withHeaders.toString()));

        js.saveProductSaveJob(ID, job("save-0002", "111", "edit", "POST", "/api/pos-products/111/editor-save?scope=inventory"));
        // A second job for barcode 111 is refused while save-0002 is still pending for it.
        assertEquals("{\"error\":\"这件商品已有待处理保存\"}", js.saveProductSaveJob(ID, job("save-0003", "111", "edit", "PATCH", "/api/pos-products/111")));
        assertEquals("{\"error\":\"不允许改变此保存状态\"}", js.transitionProductSaveJob(ID, "save-0002", "queued", "confirmed", null));
        // The job is queued, not sending, so the from-list fails with the state-changed message.
        assertEquals("{\"error\":\"待保存状态已经变化\"}", js.transitionProductSaveJob(ID, "save-0002", "sending", "queued", null));
        assertEquals("{\"error\":\"原保存状态已变化，请重新核对\"}", js.discardEditingProductSaveJob(ID, "save-0002"));

        // A failed save goes back to editing, and the same request may then be queued again.
        js.transitionProductSaveJob(ID, "save-0002", "queued", "failed", "x".repeat(2500));
        // The 2500-character failure text is stored cut to 2000 characters.
        assertEquals(2000, json(js.readProductSaveJob(ID, "save-0002")).getString("error").length());
        js.transitionProductSaveJob(ID, "save-0002", "failed", "editing", null);
        assertEquals("queued", json(js.saveProductSaveJob(ID, job("save-0002", "111", "edit", "POST", "/api/pos-products/111/editor-save?scope=inventory"))).getString("state"));

        // A queued create may be discarded.
        js.saveProductSaveJob(ID, job("save-0004", "555", "create", "POST", "/api/pos-products"));
        assertEquals("{\"ok\":true}", js.discardEditingProductSaveJob(ID, "save-0004"));

        // A send left open when the app stops is unknown to the next start, which may discard it.
        js.transitionProductSaveJob(ID, "save-0002", "queued", "sending", null);
        // A second bridge() starts a new activity over the same stored queue. The job left in
        // sending is read back as unknown with the interruption error, and it may then be
        // discarded.
        JsBridge restarted = bridge();
        JSONObject interrupted = json(restarted.readProductSaveJob(ID, "save-0002"));
        assertEquals("unknown", interrupted.getString("state"));
        assertEquals("上次保存被中断，结果待确认", interrupted.getString("error"));
        assertEquals("{\"ok\":true}", restarted.discardEditingProductSaveJob(ID, "save-0002"));
        assertFalse(restarted.listProductSaveJobs(ID).contains("save-0002"));
    }
}
