/*
 * Exercises the product backup calls on the JavaScript bridge object that the main activity
 * registers, under Robolectric. The helpers build product JSON, wrap each product as an upsert
 * event carrying a SHA-256 fingerprint of its text, and put events into pages with a cursor, a
 * total item count and a has_more flag. completeBackup feeds one complete page, and the other
 * tests and ProductEditJobsTest reuse it. Call order matters: pages only stage until one with
 * has_more false commits them, and reads, searches and price write-backs see only a committed
 * mirror.
 */
package app.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.jalvalia.mobile.BehindReleaseCheck;
import com.jalvalia.mobile.MainActivity;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Product backup mirror, confirmed prices, search and reads, through window.JalvaliaAndroid. */
@RunWith(RobolectricTestRunner.class)
public class ProductBackupJobsTest {
    /**
     * Every backup, draft and status call is keyed by this scope; a blank scope is refused, as the
     * end of the first test shows.
     */
    static final String SCOPE = "store-7";

    /** The bridge MainActivity.configureWebView registered, behind the release check. */
    static JsBridge bridge() throws Exception {
        MainActivity activity = BehindReleaseCheck.start();
        return (JsBridge) shadowOf(activity.webView).getJavascriptInterface("JalvaliaAndroid");
    }

    /**
     * editable adds the _offline_editor_complete marker. Products without it can still be read and
     * searched, but the editor snapshot and drafts refuse them, and complete_item_count leaves
     * them out. Retail price 10 and unit pcs are fixed for every product.
     */
    static JSONObject product(String barcode, String name, long gid, String updatedAt, boolean editable) throws Exception {
        JSONObject product = new JSONObject().put("barcode", barcode).put("name", name).put("gid", gid)
                .put("updated_at", updatedAt).put("retail_price", 10).put("unit", "pcs");
        return editable ? product.put("_offline_editor_complete", 1) : product;
    }

    /**
     * The fingerprint is the lowercase hex SHA-256 of exactly the product_json text sent, so the
     * product is serialized once and that same string is both hashed and sent. b & 255 turns the
     * signed byte into 0..255, so each byte gives two hex digits; for example, -1 becomes ff.
     */
    static JSONObject upsert(long sequence, JSONObject product) throws Exception {
        String json = product.toString();
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(json.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b & 255));
        }
        return new JSONObject().put("sequence", sequence).put("barcode", product.getString("barcode"))
                .put("operation", "upsert").put("product_json", json).put("fingerprint", hex.toString());
    }

    static String page(long cursor, int itemCount, boolean hasMore, JSONObject... events) throws Exception {
        return new JSONObject().put("events", new JSONArray(events)).put("cursor", cursor)
                .put("item_count", itemCount).put("has_more", hasMore).toString();
    }

    /** A complete one-page backup: 111 and 222 editable, 333 not. */
    static void completeBackup(JsBridge js) throws Exception {
        // Sequences 1 to 3 arrive on one final page whose cursor and count are both 3, so this
        // single call stages and commits. The status text is passed as the assertion message so a
        // failure shows it.
        String status = js.applyProductBackupPage(SCOPE, page(3, 3, false,
                upsert(1, product("111", "Apple juice", 7, "2026-01-10", true)),
                upsert(2, product("222", "Banana", 8, "2026-01-10", true)),
                upsert(3, product("333", "Cherry jam", 9, "2026-01-10", false))));
        assertTrue(status, new JSONObject(status).getBoolean("complete"));
    }

    static JSONObject json(String text) throws Exception {
        return new JSONObject(text);
    }

    @Test
    public void backupMirrorStagesPagesAppliesTheLastAndResets() throws Exception {
        JsBridge js = bridge();
        // Before any page, the status is incomplete, both cursors are 0 and last_success is empty;
        // the exact string also pins the key order.
        assertEquals("{\"complete\":false,\"cursor\":0,\"request_cursor\":0,\"item_count\":0,\"last_success\":\"\"}",
                js.getProductBackupStatus(SCOPE));

        // This is the first of two pages. Because has_more is true it is only staged: the
        // committed cursor stays 0 while request_cursor, where the next page resumes, moves to 2.
        JSONObject staged = json(js.applyProductBackupPage(SCOPE, page(2, 3, true,
                upsert(1, product("111", "Apple juice", 7, "2026-01-10", true)),
                upsert(2, product("222", "Banana", 8, "2026-01-10", true)))));
        assertFalse(staged.getBoolean("complete"));
        assertEquals(0, staged.getLong("cursor"));
        assertEquals(2, staged.getLong("request_cursor"));
        // Reads keep showing nothing until the last page commits.
        assertEquals(0, json(js.searchProductBackupProducts(SCOPE, "", 10)).getJSONArray("items").length());

        // The final page continues from 2 with sequence 3. The commit sets both cursors to 3,
        // item_count 3 matches the three staged events, and last_success gets a value.
        JSONObject done = json(js.applyProductBackupPage(SCOPE, page(3, 3, false,
                upsert(3, product("333", "Cherry jam", 9, "2026-01-10", false)))));
        assertTrue(done.getBoolean("complete"));
        assertEquals(3, done.getLong("cursor"));
        assertEquals(3, done.getLong("request_cursor"));
        assertEquals(3, done.getLong("item_count"));
        assertFalse(done.getString("last_success").isEmpty());

        // A reset restarts staging at 0 and keeps the committed mirror readable.
        JSONObject reset = json(js.resetProductBackupStage(SCOPE));
        // complete and cursor still describe the committed mirror; only request_cursor drops back
        // to 0.
        assertTrue(reset.getBoolean("complete"));
        assertEquals(3, reset.getLong("cursor"));
        assertEquals(0, reset.getLong("request_cursor"));

        // A page that moves behind the staged cursor is refused; one whose count does not add up
        // rolls back whole.
        assertEquals("{\"error\":\"商品备份事件无效或重复\"}", js.applyProductBackupPage(SCOPE, page(0, 1, false,
                upsert(0, product("111", "Apple juice", 7, "2026-01-10", true)))));
        // This page claims cursor 1 and item_count 2 but carries one event. The count check fails,
        // and the rollback undoes the event it would have staged.
        assertEquals("{\"error\":\"商品备份数量校验失败\"}", js.applyProductBackupPage(SCOPE, page(1, 2, false,
                upsert(1, product("111", "Apple juice", 7, "2026-01-10", true)))));
        // The committed count is still 3, so neither refused page touched the mirror.
        assertEquals(3, json(js.getProductBackupStatus(SCOPE)).getLong("item_count"));

        // The reset's last page drops what it does not stage, here 222.
        JSONObject rebuilt = json(js.applyProductBackupPage(SCOPE, page(2, 2, false,
                upsert(1, product("111", "Apple juice", 7, "2026-01-11", true)),
                upsert(2, product("333", "Cherry jam", 9, "2026-01-11", false)))));
        // After the reset, sequences restart at 1. Committing two events with item_count 2
        // replaces the whole mirror, so 222 now reads as a null product.
        assertEquals(2, rebuilt.getLong("cursor"));
        assertEquals(2, rebuilt.getLong("item_count"));
        assertTrue(json(js.readProductBackupProduct(SCOPE, "222")).isNull("product"));

        // Harmless mistakes: an empty scope and an oversized page.
        assertEquals("{\"error\":\"商品数据库身份无效\"}", js.getProductBackupStatus("  "));
        // 1,000,001 characters of non-JSON text get the oversize message rather than a parse
        // error, so the length check runs before parsing.
        assertEquals("{\"error\":\"商品备份分页过大\"}", js.applyProductBackupPage(SCOPE, "x".repeat(1_000_001)));
    }

    @Test
    public void confirmedPricesWriteBackOnlyForTheSameProductAndANewerTime() throws Exception {
        JsBridge js = bridge();
        String confirm = "{\"barcode\":\"111\",\"updated_at\":\"2026-02-01\",\"gid\":7,\"retail_price\":12.5,\"cost_price\":null}";
        // Before the backup is complete nothing is written.
        assertEquals("{\"updated\":false}", js.applyConfirmedProductPrices(SCOPE, confirm));
        completeBackup(js);
        // Once committed, the same text writes: retail_price becomes 12.5 and _confirmed_price_at
        // takes the confirmation's updated_at.
        assertEquals("{\"updated\":true}", js.applyConfirmedProductPrices(SCOPE, confirm));
        // offlineProductForEdit reads the stored row straight from the activity's backupDatabase,
        // not through the bridge.
        JSONObject written = js.activity.backupDatabase.offlineProductForEdit(SCOPE, "111");
        assertEquals(12.5, written.getDouble("retail_price"), 0);
        assertTrue(written.isNull("cost_price"));
        assertEquals("2026-02-01", written.getString("_confirmed_price_at"));

        // An older confirmation, another product generation or a missing row changes nothing.
        assertEquals("{\"updated\":false}", js.applyConfirmedProductPrices(SCOPE,
                "{\"barcode\":\"111\",\"updated_at\":\"2026-01-20\",\"gid\":7,\"retail_price\":3}"));
        // gid 70 differs from the stored 7, so this confirmation is refused even though it is
        // newer.
        assertEquals("{\"updated\":false}", js.applyConfirmedProductPrices(SCOPE,
                "{\"barcode\":\"111\",\"updated_at\":\"2026-03-01\",\"gid\":70,\"retail_price\":3}"));
        assertEquals("{\"updated\":false}", js.applyConfirmedProductPrices(SCOPE,
                "{\"barcode\":\"999\",\"updated_at\":\"2026-03-01\",\"gid\":7,\"retail_price\":3}"));
        // After the three refusals, the stored price is still the 12.5 from the accepted write.
        assertEquals(12.5, js.activity.backupDatabase.offlineProductForEdit(SCOPE, "111").getDouble("retail_price"), 0);

        // Every failure, a price that is no number or an oversized text, gets one fixed message.
        String failed = "{\"error\":\"手机备份价格更新失败\"}";
        assertEquals(failed, js.applyConfirmedProductPrices(SCOPE,
                "{\"barcode\":\"111\",\"updated_at\":\"2026-03-01\",\"gid\":7,\"retail_price\":\"twelve\"}"));
        // This is an empty object padded with 4096 spaces, valid JSON yet refused. It gets the
        // same message as the bad price, so the page cannot tell a size failure from a parse
        // failure.
        assertEquals(failed, js.applyConfirmedProductPrices(SCOPE, "{" + " ".repeat(4096) + "}"));

        // A reset that brings an older copy of the product keeps the confirmed price.
        js.resetProductBackupStage(SCOPE);
        js.applyProductBackupPage(SCOPE, page(1, 1, false, upsert(1, product("111", "Apple juice", 7, "2026-01-15", true))));
        JSONObject kept = json(js.readProductBackupProduct(SCOPE, "111")).getJSONObject("product");
        assertEquals(12.5, kept.getDouble("retail_price"), 0);
        assertEquals("2026-01-15", kept.getString("updated_at"));
    }

    @Test
    public void searchDiagnosticsAndReadsServeTheCompleteMirror() throws Exception {
        JsBridge js = bridge();
        // Before completion: an empty page without next_offset, and no product.
        JSONObject empty = json(js.searchProductBackupProductsPage(SCOPE, "", 0, 10));
        assertEquals(0, empty.getJSONArray("items").length());
        assertFalse(empty.has("next_offset"));
        completeBackup(js);

        // " JAM " finds only "Cherry jam", so the query is trimmed and matched without regard to
        // case.
        JSONObject found = json(js.searchProductBackupProducts(SCOPE, " JAM ", 10));
        assertEquals(1, found.getJSONArray("items").length());
        JSONObject item = found.getJSONArray("items").getJSONObject(0);
        assertEquals("333", item.getString("barcode"));
        // source_updated_at echoes the product's updated_at. Both flags are false for 333, the
        // only product without the editor marker.
        assertEquals("2026-01-10", item.getString("source_updated_at"));
        assertFalse(item.getBoolean("checkout_details_complete"));
        assertFalse(item.getBoolean("offline_editable"));

        // With limit 2 over three products, has_more is true and next_offset is 2, the offset plus
        // the two items returned.
        JSONObject first = json(js.searchProductBackupProductsPage(SCOPE, "", 0, 2));
        assertTrue(first.getBoolean("has_more"));
        assertEquals(2, first.getInt("next_offset"));
        // A limit of 0 is raised to 1 and reported back as limit, so this page from offset 2 holds
        // only the last product.
        JSONObject second = json(js.searchProductBackupProductsPage(SCOPE, "", 2, 0));
        assertEquals(1, second.getInt("limit"));
        assertEquals("333", second.getJSONArray("items").getJSONObject(0).getString("barcode"));
        assertFalse(second.getBoolean("has_more"));
        // With text, the offset counts matches: "a" matches all three.
        JSONObject matches = json(js.searchProductBackupProductsPage(SCOPE, "a", 2, 5));
        assertEquals(1, matches.getJSONArray("items").length());
        assertEquals("333", matches.getJSONArray("items").getJSONObject(0).getString("barcode"));
        assertEquals(3, matches.getInt("next_offset"));

        // item_count counts all three products; complete_item_count counts only 111 and 222, the
        // two with the editor marker.
        assertEquals("{\"item_count\":3,\"complete_item_count\":2}", js.getProductBackupDiagnostics(SCOPE));
        JSONObject read = json(js.readProductBackupProduct(SCOPE, " 222 "));
        assertEquals("222", read.getString("barcode"));
        assertEquals("Banana", read.getJSONObject("product").getString("name"));
        assertFalse(read.getJSONObject("product").has("gid"));
        assertEquals(8, json(js.readProductEditorSnapshot(SCOPE, "222")).getLong("gid"));
        // A product without the marker and a missing product get two distinct messages.
        assertEquals("{\"error\":\"商品资料尚未补齐，请在线更新备份后再离线修改\"}", js.readProductEditorSnapshot(SCOPE, "333"));
        assertEquals("{\"error\":\"本机备份没有该商品\"}", js.readProductEditorSnapshot(SCOPE, "444"));

        // Harmless mistakes: a search text over 128 characters and a negative offset.
        assertEquals("{\"error\":\"搜索内容过长\"}", js.searchProductBackupProducts(SCOPE, "a".repeat(129), 10));
        assertEquals("{\"error\":\"搜索位置无效\"}", js.searchProductBackupProductsPage(SCOPE, "", -1, 10));
    }

    @Test
    public void aPageThatIsNotReadyOrAStaffPageIsRefused() throws Exception {
        // With pageReady false, the backup and save-job calls answer with one fixed refusal, while
        // requestStorageReport answers false instead of a message.
        JsBridge js = bridge();
        String refusal = "{\"error\":\"仅本机安卓商品数据库页面可操作备份\"}";
        js.activity.pageReady = false;
        assertEquals(refusal, js.getProductBackupStatus(SCOPE));
        assertEquals(refusal, js.listProductSaveJobs("[\"a\",\"b\"]"));
        assertFalse(js.requestStorageReport("1"));
        js.activity.pageReady = true;
        // staffMode on a ready page triggers the same refusal, for drafts and the storage report
        // alike.
        js.activity.staffMode = true;
        assertEquals(refusal, js.listProductDrafts(SCOPE, "u", "d"));
        assertEquals(refusal, js.getStorageReport());
        // The price write-back keeps its own fixed message even here.
        assertEquals("{\"error\":\"手机备份价格更新失败\"}", js.applyConfirmedProductPrices(SCOPE, "{}"));
        js.activity.staffMode = false;
        // Clearing staffMode restores normal answers from the same bridge.
        assertTrue(json(js.getProductBackupStatus(SCOPE)).has("complete"));
    }
}
