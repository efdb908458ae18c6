/*
 * Tests the update flow end to end: a check, its dialog, the download with its hash, signer and
 * version checks, the install-permission step, the installer intent and the clean-up of old files.
 * ReleaseHostStandIn serves the release JSON and the installer over TLS; setUp points the
 * process-wide HTTPS socket factory at its client context, and tearDown puts the old one back.
 * Each test calls JsBridge methods as the page would, then polls with waitFor until activity
 * fields such as lastUpdateProgress and the guards settle. It reads what reached the page from the
 * last evaluated JavaScript. The shadow package manager supplies the signing info for this app and
 * the archive info for downloaded files, so the signer and version comparisons have data.
 */
package com.jalvalia.mobile;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.Color;
import android.content.pm.SigningInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import app.bridge.DialogStyler;
import app.bridge.JsBridge;
import app.bridge.MainTask;
import app.bridge.ReleaseInfo;
import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import stubs.release.ReleaseHostStandIn;

/** The update flow against the release and download hosts' stand-in (names resolved to loopback). */
@RunWith(RobolectricTestRunner.class)
public class UpdateFlowTest {
    /**
     * The app's own signer; an archive registered with it passes the signer check, while one
     * registered with any other Signature makes the download fail.
     */
    private static final Signature SIGNER = new Signature(new byte[] {1, 2, 3, 4});
    private ReleaseHostStandIn hosts;
    /**
     * Saved so that tearDown can restore the process-wide default; otherwise later tests would
     * keep this test's socket factory.
     */
    private SSLSocketFactory previous;
    /**
     * Kept so that tests can pause and resume the activity around dialogs and permission changes.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        hosts = new ReleaseHostStandIn();
        previous = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(hosts.clientContext().getSocketFactory());
        controller = BehindReleaseCheck.controller();
        activity = controller.get();
        // Gives the installed package the signing info that downloaded archives are compared
        // against.
        pm().getInternalMutablePackageInfo(activity.getPackageName()).signingInfo = signing(SIGNER);
    }

    @After
    public void tearDown() {
        // JUnit runs @After even when the test fails, so the factory is always restored and the
        // hosts closed.
        HttpsURLConnection.setDefaultSSLSocketFactory(previous);
        hosts.close();
    }

    @Test
    public void manualCheckShowsDialogThenDownloadsVerifiesAndInstalls() throws Exception {
        // The bytes only need to match the published hash; version and signer come from
        // registerArchives.
        byte[] apk = "installer 1.32.49".getBytes(UTF_8);
        hosts.publish(release(1032049, "1.32.49").put("released_at", "2026-12-10T09:30:00Z")
                .put("release_notes", new JSONArray().put("更快的打印")), "/downloads/a.apk", apk);
        // Runs just before the download is served, so the archive info covers whatever file the
        // download is written to.
        hosts.beforeDownload = () -> registerArchives(1032049, SIGNER);

        // The check ends while the app is in the background: the dialog waits and is styled when
        // it is shown on resume.
        controller.pause();
        bridge().checkForUpdates();
        // While paused, the finished check queues its dialog in deferredDialogs instead of showing
        // it.
        waitFor(() -> !activity.deferredDialogs.isEmpty());
        controller.resume();
        AlertDialog dialog = waitForDialog("发现安卓新版本");
        // The check also hands the release to the page, with request_id native-check.
        assertTrue(js().contains("jalvalia-release-metadata") && js().contains("\"request_id\":\"native-check\""));
        String shown = texts(shadowOf(dialog).getView());
        // Shows the current build as v1.32.48; an installer of a few bytes rounds to 0.0 MB.
        assertTrue(shown, shown.contains("v1.32.48  →  v1.32.49\n发布 2026-12-10 09:30   ·   0.0 MB\n本次更新\nv1.32.49\n•  更快的打印"));
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        // Dialog width is min(440 dp, screen width − 32 dp); on a 320 px screen at density 1 that
        // is min(440, 288) = 288.
        assertEquals(Math.min(DialogStyler.dpToPx(activity, 440), width - DialogStyler.dpToPx(activity, 32)),
            dialog.getWindow().getAttributes().width);
        Button now = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        Button later = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(Color.WHITE, now.getCurrentTextColor());
        assertEquals(DialogStyler.ACCENT_COLOR, later.getCurrentTextColor());
        assertEquals(DialogStyler.dpToPx(activity, 44), now.getMinHeight());
        TextView title = dialog.findViewById(activity.getResources().getIdentifier("alertTitle", "id", "android"));
        assertEquals(DialogStyler.ACCENT_COLOR, title.getCurrentTextColor());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // ready alone is not enough: the wait also needs downloadGuard released, so no worker is
        // still running when files are read.
        waitFor(() -> "ready".equals(state()) && !activity.downloadGuard.get());
        assertTrue(js().contains("jalvalia-update-progress") && js().contains("\"percent\":100"));
        File installer = new File(activity.getFilesDir(), "updates/Jalvalia-Android-v1.32.49.apk");
        assertArrayEquals(apk, Files.readAllBytes(installer.toPath()));
        // Only the finished installer is left in updates, with no partial download beside it.
        assertEquals(1, installer.getParentFile().list().length);
        // The pending record keeps the version code of the download it describes.
        assertEquals(1032049, pending().getInt("version_code", 0));

        // No install permission yet: the permission dialog, whose button opens this app's settings page.
        bridge().installReadyUpdate();
        AlertDialog permission = waitForDialog("允许安装更新");
        assertEquals("permission", state());
        permission.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        // The settings intent targets this package, so the user lands on this app's own
        // unknown-sources switch.
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", settings.getAction());
        assertEquals("package:com.jalvalia.mobile", settings.getDataString());

        // Back in the app with the permission: the install check runs again and opens the installer.
        pm().setCanRequestPackageInstalls(true);
        // Coming back to the foreground re-runs the install check, which now passes the permission
        // test.
        controller.pause().resume();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The installer gets a content URI from the app's file provider rather than a file path,
        // with read permission granted on the intent.
        assertEquals("content://com.jalvalia.mobile.files/updates/Jalvalia-Android-v1.32.49.apk", install.getDataString());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Once the installer intent has been sent, the pending record is dropped.
        assertFalse(pending().contains("filename"));
    }

    @Test
    public void downloadRequestRefusesAlteredInstallerForeignSignerAndBusyOrCurrentStates() throws Exception {
        hosts.publish(release(1032049, "1.32.49"), "/downloads/b.apk", "good installer".getBytes(UTF_8));
        // The host now serves bytes that differ from the published hash, so verification fails
        // after the download and nothing is kept.
        hosts.replaceDownload("evil installer".getBytes(UTF_8));
        hosts.beforeDownload = () -> registerArchives(1032049, SIGNER);
        bridge().downloadLatestUpdate();
        waitFor(() -> "failed".equals(state()) && !activity.downloadGuard.get());
        assertEquals("下载失败，旧版本不受影响。", activity.lastUpdateProgress.getString("message"));
        assertTrue(js().contains("更新下载失败，旧版本不受影响"));
        assertEquals(0, new File(activity.getFilesDir(), "updates").list().length);
        // The download path was really requested, so the failure comes from checking the bytes,
        // not from skipping the download.
        assertTrue(hosts.requests.contains("shopapp.example /downloads/b.apk"));

        hosts.replaceDownload("good installer".getBytes(UTF_8));
        // The bytes are right but the archive reads as signed by another Signature; it is refused
        // and no record is written.
        hosts.beforeDownload = () -> registerArchives(1032049, new Signature(new byte[] {9}));
        // Cleared so that the wait below cannot be satisfied by the previous failure.
        activity.lastUpdateProgress = null;
        bridge().downloadLatestUpdate();
        waitFor(() -> "failed".equals(state()) && !activity.downloadGuard.get());
        assertEquals(0, new File(activity.getFilesDir(), "updates").list().length);
        assertFalse(pending().contains("filename"));

        // A release whose version equals the installed build ends in current without its download
        // ever being requested.
        hosts.publish(release(1032048, "1.32.48"), "/downloads/c.apk", "same version".getBytes(UTF_8));
        bridge().downloadLatestUpdate();
        waitFor(() -> "current".equals(state()));
        assertTrue(js().contains("当前已是最新版本"));
        assertFalse(hosts.requests.contains("shopapp.example /downloads/c.apk"));

        // Marks a check as running; the download request is refused with a busy message instead of
        // starting.
        activity.updateCheckStarted = true;
        bridge().downloadLatestUpdate();
        waitFor(() -> "failed".equals(state()));
        assertEquals("版本正在检查，请稍后重试", activity.lastUpdateProgress.getString("message"));
    }

    @Test
    public void automaticCheckAndPageRequestPublishSanitizedReleaseAndFailQuietly() throws Exception {
        // The notes include padding and a number, and the history includes a non-object entry, to
        // exercise sanitising.
        hosts.publish(release(1032050, "1.32.50").put("release_notes", new JSONArray().put("b1").put(" b2 ").put(7))
                .put("release_history", new JSONArray()
                        .put(history(1032049, "1.32.49", "a1", "a2")).put(history(1032047, "1.32.47", "old")).put("x")),
                "/downloads/d.apk", "installer 1.32.50".getBytes(UTF_8));
        activity.startupUpdateCheck.run();
        waitFor(() -> js().contains("native-check"));
        JSONObject sent = event(js()).getJSONObject("release");
        // The page gets this relative path in download_url, not the installer URL on the download
        // host.
        assertEquals("/api/mobile-app/android", sent.getString("download_url"));
        // Notes are trimmed and the non-string 7 is dropped; the history keeps only its two
        // objects.
        assertEquals("[\"b1\",\"b2\"]", sent.getJSONArray("release_notes").toString());
        assertEquals(2, sent.getJSONArray("release_history").length());
        // The automatic check shows no dialog even for a newer release.
        assertNull(activity.currentDialog);

        // After the metadata the last progress is sent again, a "ready" one only with a stored download.
        activity.reportProgress("ready", 1, 1, "ready");
        bridge().requestLatestRelease("page-7");
        waitFor(() -> js().contains("\"request_id\":\"page-7\"") && !activity.checkGuard.get());
        assertEquals(1032050, event(js()).getJSONObject("release").getInt("version_code"));
        // A stored-download record; with it, the request below is followed by the ready progress
        // event, which the page-7 request was not.
        record("Jalvalia-Android-v1.32.49.apk", 9, "0".repeat(64), 1032049);
        bridge().requestLatestRelease("page-9");
        waitFor(() -> js().contains("jalvalia-update-progress") && !activity.checkGuard.get());
        int asked = hosts.requests.size();
        // A malformed request id is rejected before any fetch, so the request count stays the
        // same.
        bridge().requestLatestRelease("bad id!");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(asked, hosts.requests.size());

        // Parsing: notes get version prefixes only when two versions carry several notes; history
        // keeps versions newer than this build; hash, size and download host are checked.
        ReleaseInfo info = new ReleaseInfo(new JSONObject(hosts.releaseJson()).put("release_notes", new JSONArray().put("b1").put("b2")));
        // The history's 1.32.49 notes come before 1.32.50's, each prefixed by its version because
        // two versions carry several notes; 1.32.47 is dropped because it is not newer than this
        // build.
        assertEquals("[v1.32.49：a1, v1.32.49：a2, v1.32.50：b1, v1.32.50：b2]", info.changelog.toString());
        assertEquals(2, info.releaseEntries.size());
        assertEquals("https://shopapp.example/downloads/d.apk", info.downloadUrl);
        // Each case alters one field: a hash that is not a full SHA-256, a zero size, a URL on
        // another host, a version name with only two parts. The first element names the failing
        // case in the assert message.
        for (String[] bad : new String[][] {{"sha256", "abc"}, {"size", "0"}, {"download_url", "https://elsewhere.example/d.apk"}, {"version_name", "1.32"}}) {
            JSONObject json = new JSONObject(hosts.releaseJson()).put(bad[0], bad[1]);
            assertThrows(bad[0], SecurityException.class, () -> new ReleaseInfo(json));
        }

        // A release the app refuses: the automatic check stays silent, the manual one says so.
        hosts.publish(release(1032050, "1.32"), "/downloads/d.apk", "x".getBytes(UTF_8));
        String before = js();
        int fetched = hosts.requests.size();
        activity.startupUpdateCheck.run();
        waitFor(() -> !activity.updateCheckStarted);
        // Exactly one fetch happened, yet the page received nothing, so the automatic check fails
        // silently.
        assertEquals(fetched + 1, hosts.requests.size());
        assertEquals(before, js());
        bridge().checkForUpdates();
        waitFor(() -> js().contains("检查更新失败，请稍后重试"));
        // The page's own request fails too; its error reply stops at the blank request-id pattern
        // in BackupSupport.buildErrorResponse, so the page gets no event.
        bridge().requestLatestRelease("page-8");
        waitFor(() -> !activity.checkGuard.get());
        assertFalse(js().contains("page-8"));
    }

    @Test
    public void installChecksTheStoredRecordAndStartCleansOldUpdates() throws Exception {
        // The record's size of 9 matches the installer's text but its hash does not, so the
        // install is refused and the record is dropped.
        File updates = new File(activity.getFilesDir(), "updates");
        updates.mkdirs();
        File installer = write(new File(updates, "Jalvalia-Android-v1.32.49.apk"), "installer");
        record(installer.getName(), 9, "0".repeat(64), 1032049);
        bridge().installReadyUpdate();
        waitFor(() -> "failed".equals(state()) && !activity.downloadGuard.get());
        assertEquals("更新未安装：安装包尚未就绪，请重新下载", activity.lastUpdateProgress.getString("message"));
        assertFalse(pending().contains("filename"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A record that checks out but no install permission: the dialog's 取消 drops the record.
        record(installer.getName(), 9, MainActivity.toHex(java.security.MessageDigest.getInstance("SHA-256")
                .digest("installer".getBytes(UTF_8))), 1032049);
        register(installer, 1032049, SIGNER);
        bridge().installReadyUpdate();
        AlertDialog permission = waitForDialog("允许安装更新");
        // Cancelling the permission dialog drops the record and clears installPending.
        permission.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(pending().contains("filename"));
        assertFalse(activity.installPending);

        // An older installer, a newer one, a part file backdated 25 hours and a fresh part file.
        // The clean-up removes the older installer and the stale part, and keeps the newer
        // installer, the fresh part and the verified v1.32.49 file.
        File old = write(new File(updates, "Jalvalia-Android-v1.32.47.apk"), "old");
        File newer = write(new File(updates, "Jalvalia-Android-v1.33.0.apk"), "newer");
        File stalePart = write(new File(updates, "Jalvalia-update-1.part"), "stale");
        stalePart.setLastModified(System.currentTimeMillis() - 25L * 3600 * 1000);
        File freshPart = write(new File(updates, "Jalvalia-update-2.part"), "fresh");
        new MainTask(activity, 1).run();
        assertFalse(old.exists());
        assertFalse(stalePart.exists());
        assertTrue(newer.exists() && freshPart.exists() && installer.exists());
    }

    /**
     * The smallest release JSON the tests start from; callers add fields with put.
     */
    private static JSONObject release(int code, String name) throws Exception {
        return new JSONObject().put("version_code", code).put("version_name", name);
    }

    private static JSONObject history(int code, String name, String... notes) throws Exception {
        return release(code, name).put("release_notes", new JSONArray(notes));
    }

    /**
     * Takes the JSON after "{detail:", which is 8 characters long, and assumes exactly four
     * characters of script follow the object.
     */
    private static JSONObject event(String script) throws Exception {
        return new JSONObject(script.substring(script.indexOf("{detail:") + 8, script.length() - 4));
    }

    private JsBridge bridge() {
        return (JsBridge) shadowOf(activity.webView).getJavascriptInterface("JalvaliaAndroid");
    }

    /**
     * String.valueOf turns a missing script into "null", so the contains checks cannot throw.
     */
    private String js() {
        return String.valueOf(shadowOf(activity.webView).getLastEvaluatedJavascript());
    }

    private String state() {
        JSONObject progress = activity.lastUpdateProgress;
        return progress == null ? null : progress.optString("state");
    }

    private SharedPreferences pending() {
        // Mode 0 is MODE_PRIVATE; the same file the activity keeps its pending download record in.
        return activity.getSharedPreferences("jalvalia-pending-update", 0);
    }

    private void record(String name, long size, String sha256, int code) {
        // commit writes synchronously, so the record is in place before the bridge call that reads
        // it.
        pending().edit().putString("request_id", "8c5f4c1e-7a2b-4c1d-9e0f-1a2b3c4d5e6f").putString("filename", name)
                .putLong("size", size).putString("sha256", sha256).putInt("version_code", code).commit();
    }

    private static File write(File file, String text) throws Exception {
        Files.write(file.toPath(), text.getBytes(UTF_8));
        return file;
    }

    private ShadowPackageManager pm() {
        return shadowOf(activity.getPackageManager());
    }

    private static SigningInfo signing(Signature signer) {
        SigningInfo info = new SigningInfo();
        shadowOf(info).setSignatures(new Signature[] {signer});
        return info;
    }

    /** The package parser's stand-in: the download and its installer name read as this archive. */
    private void registerArchives(int versionCode, Signature signer) {
        File updates = new File(activity.getFilesDir(), "updates");
        // Registers whatever the download has written so far, plus the final installer name, which
        // may not exist yet when this runs.
        for (String name : updates.list()) {
            register(new File(updates, name), versionCode, signer);
        }
        register(new File(updates, "Jalvalia-Android-v1.32.49.apk"), versionCode, signer);
    }

    private void register(File file, int versionCode, Signature signer) {
        PackageInfo info = new PackageInfo();
        info.packageName = activity.getPackageName();
        info.versionCode = versionCode;
        info.signingInfo = signing(signer);
        pm().setPackageArchiveInfo(file.getAbsolutePath(), info);
        try {
            // The canonical path is registered too, since it can differ from the absolute one; if
            // it cannot be resolved, the absolute entry still stands.
            pm().setPackageArchiveInfo(file.getCanonicalPath(), info);
        } catch (java.io.IOException ignored) {
        }
    }

    private static String texts(View view) {
        // Collects the text of every TextView depth-first, each followed by a newline; the dialog
        // assert matches against this string.
        if (view instanceof TextView) return ((TextView) view).getText() + "\n";
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) all.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return all.toString();
    }

    private static AlertDialog waitForDialog(String title) throws InterruptedException {
        waitFor(() -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            return dialog != null && dialog.isShowing() && title.equals(String.valueOf(shadowOf(dialog).getTitle()));
        });
        // The latest dialog is fetched again after waiting, since the poll's own reference is not
        // kept.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls until the condition holds or 20000 passes, then asserts it, so a timeout fails the
        // test instead of passing silently.
        BehindReleaseCheck.idleUntil(20000, condition);
        assertTrue("timed out", condition.getAsBoolean());
        shadowOf(Looper.getMainLooper()).idle(); // what the worker posted before the condition held
    }
}
