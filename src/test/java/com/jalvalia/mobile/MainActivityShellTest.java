/*
 * Checks the activity's shell around the WebView: dialogs queued while paused, a pending update
 * announced on resume, teardown on pause, stop and destroy, dialog bookkeeping on dismiss,
 * notices, back handling and tap sounds. Each test starts from BehindReleaseCheck and drives the
 * lifecycle through the ActivityController. What reached the page is read from the WebView
 * shadow's last script and its callback. answer plays the page's part by feeding a value to that
 * callback and idling, since the activity acts on page answers only there. PageRequest records a
 * grant or a deny so tests can see how a pending permission request ended.
 */
package com.jalvalia.mobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.net.Uri;
import android.os.Looper;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.widget.Toast;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityShellTest {
    /** A page permission request as WebView hands it over; records the answer. */
    public static final class PageRequest extends PermissionRequest {
        /**
         * granted stays null and denied false until the activity answers the request.
         */
        final Uri origin; final String[] resources; public String[] granted; public boolean denied;
        public PageRequest(String origin, String... resources) { this.origin = Uri.parse(origin); this.resources = resources; }
        @Override public Uri getOrigin() { return origin; }
        @Override public String[] getResources() { return resources; }
        @Override public void grant(String[] r) { granted = r; }
        @Override public void deny() { denied = true; }
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    static ShadowWebView page(MainActivity activity) { return shadowOf(activity.webView); }

    /** Answers the last script the page was given, as the page would. */
    static void answer(MainActivity activity, String value) {
        // The callback is null for a script evaluated without one, which would throw here, so call
        // this only after a script that expects an answer.
        page(activity).getLastEvaluatedJavascriptCallback().onReceiveValue(value);
        idle();
    }

    /**
     * A plain builder with one dismissing button, passed to createDialog so the activity's own
     * bookkeeping applies.
     */
    static AlertDialog.Builder notice(MainActivity activity, String title) {
        return new AlertDialog.Builder(activity).setTitle(title).setPositiveButton("知道了", null);
    }

    @Test
    public void resumeShowsQueuedDialogsAndAnnouncesADownloadedUpdate() throws Exception {
        ActivityController<MainActivity> controller = BehindReleaseCheck.controller();
        MainActivity activity = controller.get();
        // Pausing first makes createDialog queue the dialog in deferredDialogs instead of showing
        // it.
        controller.pause();
        AlertDialog queued = activity.createDialog(notice(activity, "排队"));
        assertFalse(queued.isShowing());
        assertEquals(List.of(queued), activity.deferredDialogs);
        // The pending-update record is written while paused so the resume finds it; 1032049 is
        // announced while 1032048 below is cleared, so the cut-off lies between them.
        activity.getSharedPreferences("jalvalia-pending-update", 0).edit()
            .putString("filename", "Jalvalia-Android-v1.32.49.apk").putInt("version_code", 1032049).commit();

        // Resume shows the queued dialog, empties the queue and dispatches a ready progress event
        // at 100 percent with the install notice.
        controller.resume();
        idle();
        assertTrue(queued.isShowing());
        assertTrue(activity.deferredDialogs.isEmpty());
        String script = page(activity).getLastEvaluatedJavascript();
        assertTrue(script, script.startsWith("window.dispatchEvent(new CustomEvent(\"jalvalia-update-progress\""));
        assertTrue(script, script.contains("\"state\":\"ready\"") && script.contains("\"percent\":100")
            && script.contains("更新已下载，请在账号中心选择安装。"));

        // A record of this build's own version (or older) is stale: cleared, not announced.
        controller.pause();
        // Only version_code changes; the filename key, still present before resume, is what is
        // checked as removed afterwards.
        activity.getSharedPreferences("jalvalia-pending-update", 0).edit().putInt("version_code", 1032048).commit();
        // A marker script shows whether resume evaluated anything: it has to remain the last
        // script.
        activity.webView.evaluateJavascript("marker", null);
        controller.resume();
        idle();
        assertFalse(activity.getSharedPreferences("jalvalia-pending-update", 0).contains("filename"));
        assertEquals("marker", page(activity).getLastEvaluatedJavascript());
    }

    @Test
    public void pauseAndStopReleaseTheBridgesAndDenyThePendingPermission() throws Exception {
        ActivityController<MainActivity> controller = BehindReleaseCheck.controller();
        MainActivity activity = controller.get();
        PageRequest camera = new PageRequest(activity.localServer.localUrl(), PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        activity.pendingPermissionRequest = camera;
        // The generation is captured and the printer bridge's callback and standby flag are set,
        // so stop can be seen advancing and clearing them.
        long generation = activity.labelPrinterBridge.requestGeneration;
        activity.labelPrinterBridge.onPermissionGranted = () -> {};
        activity.labelPrinterBridge.standbyScheduled = true;

        // Pause alone leaves the permission request pending and the activity no longer resumed;
        // only stop denies the request.
        controller.pause();
        assertFalse(activity.resumed);
        assertFalse(camera.denied);

        controller.stop();
        assertFalse(activity.started);
        assertTrue(camera.denied);
        assertNull(activity.pendingPermissionRequest);
        assertEquals(generation + 1, activity.labelPrinterBridge.requestGeneration);
        assertNull(activity.labelPrinterBridge.onPermissionGranted);
        assertFalse(activity.labelPrinterBridge.standbyScheduled);
        // After stop the last script is the barcode scanner's stop call.
        assertEquals("window.JalvaliaBarcodeScanner && window.JalvaliaBarcodeScanner.stop();",
            page(activity).getLastEvaluatedJavascript());
    }

    @Test
    public void destroyTearsEverythingDownAndStopsTheLocalServerLast() throws Exception {
        ActivityController<MainActivity> controller = BehindReleaseCheck.controller();
        MainActivity activity = controller.get();
        ServerSocket listener = activity.localServer.serverSocket;
        // Opening and closing one connection shows the listener accepts before destroy; the same
        // socket is later checked as closed.
        new Socket("127.0.0.1", listener.getLocalPort()).close();
        AlertDialog open = activity.createDialog(notice(activity, "打开"));
        activity.currentDialog = open;
        List<Object> chooserAnswers = new ArrayList<>();
        activity.fileChooserCallback = value -> chooserAnswers.add(value);
        PageRequest camera = new PageRequest(activity.localServer.localUrl(), PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        ShadowWebView page = page(activity);
        assertNotNull(page.getJavascriptInterface("JalvaliaAndroid"));

        // The request is set after stop, so only destroy can be what denies it.
        controller.pause().stop();
        activity.pendingPermissionRequest = camera;
        controller.destroy();
        assertFalse(open.isShowing());
        // The file chooser callback receives null as its first answer.
        assertNull(chooserAnswers.get(0));
        assertTrue(camera.denied);
        assertNull(activity.webView);
        // The shadow was taken before destroy because activity.webView is null afterwards.
        assertTrue(page.wasDestroyCalled());
        assertNull(page.getJavascriptInterface("JalvaliaAndroid"));
        // Only the status bar spacer stays.
        assertEquals(1, activity.rootLayout.getChildCount());
        assertSame(activity.statusBarSpacer, activity.rootLayout.getChildAt(0));
        assertNull(activity.soundPool);
        // A closed listener and running set to false together show the local server was stopped.
        assertTrue("the local server still listens", listener.isClosed());
        assertFalse(activity.localServer.running);
        // Nothing is shown or kept once destroyed.
        assertNull(activity.createDialog(notice(activity, "之后")));
    }

    @Test
    public void dismissingADialogClearsEveryReferenceToIt() throws Exception {
        MainActivity activity = BehindReleaseCheck.start();
        // Both dialogs enter the activity's dialogs list, while currentDialog, lastDialog and
        // installRequestId are tied to update.
        AlertDialog update = activity.createDialog(notice(activity, "更新"));
        AlertDialog other = activity.createDialog(notice(activity, "其他"));
        activity.currentDialog = update;
        activity.lastDialog = update;
        activity.installRequestId = "install-1";
        // Dismissing the other dialog removes only that one; the references tied to update stay.
        other.dismiss();
        idle();
        assertEquals(List.of(update), activity.dialogs);
        assertEquals(update, activity.currentDialog);
        assertEquals("install-1", activity.installRequestId);
        // Dismissing update empties the list and clears every reference to it, installRequestId
        // included.
        update.dismiss();
        idle();
        assertTrue(activity.dialogs.isEmpty());
        assertNull(activity.currentDialog);
        assertNull(activity.lastDialog);
        assertNull(activity.installRequestId);
    }

    @Test
    public void noticesGoToThePageAndFallBackToAToast() throws Exception {
        MainActivity activity = BehindReleaseCheck.start();
        // Quotes in the text are JSON-escaped inside the script, and LENGTH_LONG becomes 3500 ms;
        // LENGTH_SHORT becomes 2200 ms below.
        activity.showNotice("已保存 \"A\"", Toast.LENGTH_LONG, true);
        assertEquals("Boolean(window.JalvaliaNoticeParticles && window.JalvaliaNoticeParticles.notify(\"已保存 \\\"A\\\"\",3500,true))",
            page(activity).getLastEvaluatedJavascript());
        ValueCallback<String> shown = page(activity).getLastEvaluatedJavascriptCallback();
        // A true answer means the page showed the notice, so no Toast is made.
        shown.onReceiveValue("true");
        assertNull(ShadowToast.getLatestToast());

        activity.showNotice("未连接", Toast.LENGTH_SHORT, false);
        assertTrue(page(activity).getLastEvaluatedJavascript().endsWith(",2200,false))"));
        // A false answer falls back to a Toast with the same text and the same length constant.
        page(activity).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertEquals("未连接", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());

        // A page that is not served locally gets a Toast at once.
        activity.webView.loadUrl("https://pos-vendor.example/help");
        // After loading a non-local URL the notice skips the page: the marker stays last and a
        // Toast appears at once, with null text shown as empty.
        activity.webView.evaluateJavascript("marker", null);
        activity.showNotice(null, Toast.LENGTH_LONG, false);
        assertEquals("marker", page(activity).getLastEvaluatedJavascript());
        assertEquals("", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backAsksThePageThenGoesBackOrExitsOnTheSecondPress() throws Exception {
        MainActivity activity = BehindReleaseCheck.start();
        String home = activity.localServer.localUrl();
        // The first press evaluates a check that asks both the scanner and the page's back
        // handler; the outcome arrives in that script's callback.
        activity.onBackPressed();
        String check = page(activity).getLastEvaluatedJavascript();
        assertTrue(check, check.contains("JalvaliaBarcodeScanner.handleBack()") && check.contains("JalvaliaNativeBack.consume()"));
        ValueCallback<String> pending = page(activity).getLastEvaluatedJavascriptCallback();
        // A second press while the page has not answered starts no second check.
        activity.webView.evaluateJavascript("marker", null);
        activity.onBackPressed();
        assertEquals("marker", page(activity).getLastEvaluatedJavascript());
        // A true answer means the page consumed back, so the activity neither finishes nor walks
        // history.
        pending.onReceiveValue("true");
        assertFalse(activity.isFinishing());
        assertEquals(0, page(activity).getGoBackInvocations());

        // With history available a false answer walks back exactly once.
        page(activity).setCanGoBack(true);
        activity.onBackPressed();
        answer(activity, "false");
        assertEquals(1, page(activity).getGoBackInvocations());

        // An answer for a page that has since changed is dropped.
        activity.onBackPressed();
        ValueCallback<String> stale = page(activity).getLastEvaluatedJavascriptCallback();
        // Loading another URL before the answer makes it stale: no goBack follows and
        // backCheckPending is cleared.
        activity.webView.loadUrl(home + "login");
        stale.onReceiveValue("false");
        assertEquals(1, page(activity).getGoBackInvocations());
        assertFalse(activity.backCheckPending);

        // On the login page back never walks history: the first press shows the hint, the second exits.
        activity.backCallback.onBackInvoked();
        // The back callback runs the same check as onBackPressed.
        answer(activity, "false");
        assertEquals(1, page(activity).getGoBackInvocations());
        // On the login page a false answer shows the exit hint through the page instead of going
        // back, and the next press with a false answer finishes the activity.
        assertTrue(page(activity).getLastEvaluatedJavascript().contains("再滑一次返回键退出智衡"));
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        answer(activity, "false");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void tapSoundsPlayOnceTheirSlotHasLoaded() throws Exception {
        MainActivity activity = BehindReleaseCheck.start();
        app.bridge.JsBridge page = (app.bridge.JsBridge) page(activity).getJavascriptInterface("JalvaliaAndroid");
        // Before any sound has loaded the call returns false and plays nothing.
        assertFalse(page.playTapSound(80, 2));
        // Only the bubble slot reports a successful load; the bell slot reports a failed one.
        shadowOf(activity.soundPool).notifyResourceLoaded(R.raw.jalvalia_ui_bubble, true);
        shadowOf(activity.soundPool).notifyResourceLoaded(R.raw.jalvalia_ui_bell, false);
        idle();
        // Kind 2 plays the bubble; kind 3 maps to the bell, whose failed load makes the call
        // return false without playing it.
        assertTrue(page.playTapSound(80, 2));
        assertTrue(shadowOf(activity.soundPool).wasResourcePlayed(R.raw.jalvalia_ui_bubble));
        assertFalse(page.playTapSound(80, 3));
        assertFalse(shadowOf(activity.soundPool).wasResourcePlayed(R.raw.jalvalia_ui_bell));
        // Volume 0 plays nothing; an unknown kind falls back to the first sound.
        assertFalse(page.playTapSound(0, 2));
        shadowOf(activity.soundPool).notifyResourceLoaded(R.raw.jalvalia_ui_tap_04, true);
        idle();
        // Kind 9 plays tap_04 only once that slot's load has been reported and the looper has run.
        assertTrue(page.playTapSound(80, 9));
        assertTrue(shadowOf(activity.soundPool).wasResourcePlayed(R.raw.jalvalia_ui_tap_04));
    }
}
