/*
 * Drives the storage scan and deletion calls of the page's JavaScript bridge over a data directory
 * laid out file by file, then checks the report's categories and which entries may be deleted. The
 * first test waits for the start's update clean-up thread and writes installers, a copied backup
 * database, an image and a cache file. It then requests a background report under a scope, polls
 * storageScanRunning until the scan ends, and idles the main looper so the completion script
 * reaches the WebView. The report's scan_id gates deleteStorageEntries, which refuses unconfirmed,
 * protected and oversized requests and serves one deletion per scan. The helpers look up
 * categories and items by key and name.
 */
package app.bridge;

import static app.bridge.ProductBackupJobsTest.bridge;
import static app.bridge.ProductBackupJobsTest.completeBackup;
import static app.bridge.ProductBackupJobsTest.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import java.io.File;
import java.nio.file.Files;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The storage report and clean-up of window.JalvaliaAndroid over the app's data directory. */
@RunWith(RobolectricTestRunner.class)
public class StorageJobsTest {
    /**
     * Creates missing parent folders first, then fills the file with the given number of zero
     * bytes, so each size in the report equals the number passed here; an existing file is
     * overwritten.
     */
    static File write(File root, String path, int bytes) throws Exception {
        File file = new File(root, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[bytes]);
        return file;
    }

    /**
     * Walks the categories array in order and returns the first entry whose key matches; an absent
     * key fails the test with the key as the message instead of returning null.
     */
    static JSONObject category(JSONObject report, String key) throws Exception {
        JSONArray categories = report.getJSONArray("categories");
        for (int i = 0; i < categories.length(); i++) {
            if (key.equals(categories.getJSONObject(i).getString("key"))) return categories.getJSONObject(i);
        }
        throw new AssertionError(key);
    }

    /**
     * Matches item names exactly inside the named category; both helpers throw AssertionError, so
     * a missing category or entry names itself in the failure.
     */
    static JSONObject item(JSONObject report, String key, String name) throws Exception {
        JSONArray items = category(report, key).getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            if (name.equals(items.getJSONObject(i).getString("name"))) return items.getJSONObject(i);
        }
        throw new AssertionError(name);
    }

    @Test
    public void theReportListsTheDataDirectoryAndOnlyOldInstallersAreDeleted() throws Exception {
        JsBridge js = bridge();
        completeBackup(js);
        // The start's update clean-up runs on its own thread; it ends before files are laid out.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("jalvalia-update-cleanup")) {
                // Joining with a 10 s limit and then asserting isAlive keeps a hung thread from
                // stalling the suite while still failing the test; threads with other names are
                // skipped.
                thread.join(10_000);
                assertFalse("the update clean-up has not ended", thread.isAlive());
            }
        }
        File data = js.activity.getApplicationContext().getDataDir();
        // Two installers sit in files/updates: the older one (100 bytes) is expected to be
        // deletable and the newer one (200 bytes) to be kept, and the 100 bytes reappear below as
        // deleted_bytes.
        File old = write(data, "files/updates/Jalvalia-Android-v1.32.47.apk", 100);
        write(data, "files/updates/Jalvalia-Android-v1.40.0.apk", 200);
        File history = new File(data, "files/backups/product-backup-20260101-120000.sqlite");
        history.getParentFile().mkdirs();
        // The history entry copies the database at product-backup.sqlite rather than being filled
        // with zeros, so the report sees an actual database file in files/backups.
        Files.copy(js.activity.getDatabasePath("product-backup.sqlite").toPath(), history.toPath());
        write(data, "files/photo.jpg", 30);
        write(data, "cache/WebView/a/b.png", 40);

        // The background report answers the page with the scope it was asked with.
        assertFalse(js.requestStorageReport("abc"));
        // The scope "abc" is refused with false, while "20-1" is accepted and comes back as the
        // first argument of the completion script.
        assertTrue(js.requestStorageReport("20-1"));
        // Polls every 20 ms for up to 20 s; the flag is read again after the loop, so a timeout
        // fails with a message instead of reading an unfinished report.
        long deadline = System.currentTimeMillis() + 20_000;
        while (js.storageScanRunning.get() && System.currentTimeMillis() < deadline) Thread.sleep(20);
        assertFalse("the storage scan has not ended", js.storageScanRunning.get());
        // Idling runs the evaluation posted to the main looper; without it
        // getLastEvaluatedJavascript would not yet show the completion call.
        shadowOf(Looper.getMainLooper()).idle();
        String script = shadowOf(js.activity.webView).getLastEvaluatedJavascript();
        // The report travels as a JSON string inside the script, which is why the quotes around
        // scan_id appear escaped.
        assertTrue(script, script.startsWith("window.JalvaliaStorageScan?.complete(\"20-1\",\"{\\\"scan_id\\\":"));

        JSONObject report = json(js.getStorageReport());
        StringBuilder keys = new StringBuilder();
        for (int i = 0; i < report.getJSONArray("categories").length(); i++) {
            keys.append(report.getJSONArray("categories").getJSONObject(i).getString("key")).append(' ');
        }
        // The order of category keys is part of what is checked; the trailing space comes from
        // appending one after every key.
        assertEquals("images offline_backups database_backups pending installers cache program other ", keys.toString());
        JSONObject oldApk = item(report, "installers", "Jalvalia-Android-v1.32.47.apk");
        assertTrue(oldApk.getBoolean("deletable"));
        assertEquals("files/updates", oldApk.getString("location"));
        JSONObject newApk = item(report, "installers", "Jalvalia-Android-v1.40.0.apk");
        assertFalse(newApk.getBoolean("deletable"));
        assertEquals(30, category(report, "images").getLong("bytes"));
        // The only cache file written is a .png under cache/WebView, and its item is expected to
        // carry image_cache as the first breakdown key.
        JSONObject cache = category(report, "cache").getJSONArray("items").getJSONObject(0);
        assertEquals("cache/WebView", cache.getString("name"));
        assertEquals("image_cache", cache.getJSONArray("breakdown").getJSONObject(0).getString("key"));
        assertTrue(category(report, "offline_backups").getLong("file_count") >= 1);
        // The historical backup stays: BackupSupport.compareBackupTables stops at its blank
        // suffix, which measures the backup file itself, so no account check is asked for and
        // deleting it is refused.
        JSONObject backup = item(report, "database_backups", history.getName());
        assertFalse(backup.getBoolean("deletable"));

        // Deletion requests name entries by the ids from this report together with its scan_id,
        // and false as the last argument is answered with an error while the file stays in place.
        String scan = report.getString("scan_id");
        String refused = "{\"error\":\"所选文件已变化或受保护，请刷新后重新选择\"}";
        assertEquals("{\"error\":\"请先确认删除所选文件\"}", js.deleteStorageEntries(scan, "[\"" + oldApk.getString("id") + "\"]", false));
        // The newer installer and the historical backup both get the changed-or-protected refusal,
        // and neither refusal uses up the scan, since the later valid request still succeeds.
        assertEquals(refused, js.deleteStorageEntries(scan, "[\"" + newApk.getString("id") + "\"]", true));
        assertEquals(refused, js.deleteStorageEntries(scan, "[\"" + backup.getString("id") + "\"]", true));
        // A list holding a single 20 000-character id already gets the too-many error, so the
        // check is not only on the number of ids.
        assertEquals("{\"error\":\"所选文件过多\"}", js.deleteStorageEntries(scan, "[\"" + "a".repeat(20_000) + "\"]", true));
        // Only the older installer is removed: 100 bytes in one file with no errors, while the
        // history file is left.
        assertEquals("{\"deleted_bytes\":100,\"deleted_files\":1,\"errors\":[]}",
                js.deleteStorageEntries(scan, "[\"" + oldApk.getString("id") + "\"]", true));
        assertFalse(old.exists());
        assertTrue(history.exists());
        // A scan serves one deletion only.
        assertEquals("{\"error\":\"占用明细已变化，请刷新\"}", js.deleteStorageEntries(scan, "[\"" + oldApk.getString("id") + "\"]", true));
    }

    @Test
    public void aWebViewPreferencesFileStopsTheScanAtTheBlankCacheRow() throws Exception {
        JsBridge js = bridge();
        // One WebView preferences file is enough for getStorageReport to return an error object in
        // place of a report, so one unclassified file fails the whole report rather than being
        // skipped.
        write(js.activity.getApplicationContext().getDataDir(), "app_webview/Default/Preferences", 10);
        // browser_state has no row in BackupSupport.CACHE_CATEGORIES (the row there is blank).
        assertEquals("{\"error\":\"Unknown storage classification\"}", js.getStorageReport());
    }
}
