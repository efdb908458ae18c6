/*
 * Exercises the WebViewClient that MainActivity installs on its page by calling its callbacks
 * directly under Robolectric. The results are read from the activity's fields and from the shadows
 * of the view, the activity, the dialogs and the toasts. The static helpers build a minimal
 * WebResourceRequest, fetch the installed client from the view's shadow, take the next intent the
 * activity started, and drain the main looper for work the client posts. The tests follow the page
 * start and finish bookkeeping, routing between local, service and outside URLs, refusal of SSL
 * errors, renderer loss, and the restart of the local server after a main-frame error.
 */
package app.bridge;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Looper;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;
import com.jalvalia.mobile.BehindReleaseCheck;
import com.jalvalia.mobile.MainActivity;
import com.jalvalia.mobile.MainActivityShellTest.PageRequest;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LocalWebViewClientTest {
    /**
     * Runs everything queued on the main looper. Destroying a dropped view and recreating the
     * activity only show up after this.
     */
    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /**
     * Every request built here is a GET with a gesture, no headers and no redirect; only the URL
     * and the main-frame flag vary.
     */
    static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /**
     * Takes the client from the view's shadow, so the test calls the instance the activity
     * actually installed.
     */
    static WebViewClient client(MainActivity activity) { return shadowOf(activity.webView).getWebViewClient(); }

    /**
     * Returns null when nothing was started, and each call consumes one started intent.
     */
    static Intent nextStarted(MainActivity activity) { return shadowOf(activity).getNextStartedActivity(); }

    @Test
    public void pageStartAndFinishKeepTheBookkeepingAndAnnounceReadiness() throws Exception {
        MainActivity activity = BehindReleaseCheck.start();
        SelectionWebView view = activity.webView;
        String home = activity.localServer.localUrl();
        // A camera request from the local origin, left pending so that page start has to cancel
        // it.
        PageRequest camera = new PageRequest(home, PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        activity.pendingPermissionRequest = camera;
        List<Object> chooser = new ArrayList<>();
        // The chooser callback records every value it receives, to prove it is answered exactly
        // once.
        activity.fileChooserCallback = chooser::add;
        activity.labelPrinterBridge.onPermissionGranted = () -> {};
        // Generations are read before the call, so each check can expect exactly one increment.
        long generation = activity.labelPrinterBridge.requestGeneration;
        long event = activity.pageGeneration;

        // Starting any page clears pending work: the camera request is denied and dropped, the
        // chooser gets a single null, the printer bridge's generation rises by one and its
        // callback is cleared, and the page is no longer ready.
        client(activity).onPageStarted(view, home + "login", null);
        assertFalse(activity.pageReady);
        assertEquals(event + 1, activity.pageGeneration);
        assertTrue(camera.denied);
        assertNull(activity.pendingPermissionRequest);
        assertEquals(1, chooser.size());
        assertNull(chooser.get(0));
        assertEquals(generation + 1, activity.labelPrinterBridge.requestGeneration);
        assertNull(activity.labelPrinterBridge.onPermissionGranted);
        assertTrue(view.enabled);

        // The restart flag is set first so the test can see that finishing a local page consumes
        // it.
        activity.localServerRestarted = true;
        client(activity).onPageFinished(view, home + "login");
        assertTrue(activity.pageReady);
        assertFalse(activity.localServerRestarted);
        // The history is cleared when the local page finishes.
        assertTrue(shadowOf(view).wasClearHistoryCalled());
        String ready = shadowOf(view).getLastEvaluatedJavascript();
        // The detail JSON is passed as a string into JSON.parse inside a JavaScript literal, so
        // its quotes come out escaped twice.
        assertTrue(ready, ready.startsWith("window.dispatchEvent(new CustomEvent('jalvalia-native-ready',{detail:JSON.parse(\"{")
            && ready.contains("\\\"version_code\\\":1032048,"));

        // The service's own site gets the event but is not the ready local page; others get nothing.
        client(activity).onPageFinished(view, "https://pos-vendor.example/shop");
        assertFalse(activity.pageReady);
        // Finishing the service's site also disables the view.
        assertFalse(view.enabled);
        assertTrue(shadowOf(view).getLastEvaluatedJavascript().contains("jalvalia-native-ready"));
        // A marker evaluated by hand shows that nothing was evaluated for the unrelated site.
        view.evaluateJavascript("marker", null);
        client(activity).onPageFinished(view, "https://other.example/");
        assertEquals("marker", shadowOf(view).getLastEvaluatedJavascript());
        // The staff page is local but never the ready main page.
        activity.staffMode = true;
        client(activity).onPageFinished(view, home + "employee");
        assertFalse(activity.pageReady);
    }

    @Test
    public void navigationKeepsTheAppPagesInsideAndSendsTheRestOut() throws Exception {
        MainActivity activity = BehindReleaseCheck.start();
        SelectionWebView view = activity.webView;
        String home = activity.localServer.localUrl();
        WebViewClient client = client(activity);

        // A main-frame request for employee.html outside staff mode is taken over, and the view is
        // sent to the login page.
        assertTrue(client.shouldOverrideUrlLoading(view, request(home + "employee.html", true)));
        assertEquals(home + "login", shadowOf(view).getLastLoadedUrl());
        // A subframe request is never intercepted, even for the employee page.
        assertFalse(client.shouldOverrideUrlLoading(view, request(home + "employee", false)));
        assertFalse(client.shouldOverrideUrlLoading(view, request(home + "products", true)));
        // The service host and its subdomain load in the view, so nothing is started outside.
        assertFalse(client.shouldOverrideUrlLoading(view, request("https://shopapp.example/login", true)));
        assertFalse(client.shouldOverrideUrlLoading(view, request("https://m.shopapp.example/", true)));
        assertNull(nextStarted(activity));

        // A host that only ends with the same letters is outside.
        assertTrue(client.shouldOverrideUrlLoading(view, request("https://evilshopapp.example/", true)));
        Intent out = nextStarted(activity);
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals("https://evilshopapp.example/", out.getDataString());
        // Plain http on the service's own host is also sent out, so only its https pages stay
        // inside.
        assertTrue(client.shouldOverrideUrlLoading(view, request("http://shopapp.example/", true)));
        assertEquals("http://shopapp.example/", nextStarted(activity).getDataString());

        // Nothing on the phone opens it: the page shows a notice.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(view, request("tel:123", true)));
        assertTrue(shadowOf(view).getLastEvaluatedJavascript().contains("无法打开这个外部地址"));

        // The staff lock: only the local employee page loads.
        activity.staffMode = true;
        // In staff mode even the login page and the service site are blocked, and nothing is
        // handed to other apps.
        assertFalse(client.shouldOverrideUrlLoading(view, request(home + "employee", true)));
        assertTrue(client.shouldOverrideUrlLoading(view, request(home + "login", true)));
        assertTrue(client.shouldOverrideUrlLoading(view, request("https://shopapp.example/", true)));
        assertNull(nextStarted(activity));
    }

    @Test
    public void sslErrorsAreCancelledAndExplained() throws Exception {
        MainActivity activity = BehindReleaseCheck.start();
        // Slot 0 records cancel and slot 1 records proceed.
        boolean[] answer = new boolean[2];
        SslErrorHandler handler = new SslErrorHandler() {
            @Override public void cancel() { answer[0] = true; }
            @Override public void proceed() { answer[1] = true; }
        };
        client(activity).onReceivedSslError(activity.webView, handler,
            new SslError(SslError.SSL_DATE_INVALID, (android.net.http.SslCertificate) null, "https://shopapp.example/"));
        assertTrue(answer[0]);
        assertFalse(answer[1]);
        // The explanation is shown as a dialog with a fixed title and message.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("安全连接失败", shadowOf(dialog).getTitle().toString());
        assertEquals("网站证书校验没有通过，软件已停止连接。请检查手机日期和网络后重试。", shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void aGoneRendererDropsItsViewAndRecreatesTheActivity() throws Exception {
        ActivityController<MainActivity> controller = BehindReleaseCheck.controller();
        MainActivity activity = controller.get();
        SelectionWebView view = activity.webView;
        WebViewClient client = client(activity);

        // A view that is not the page is only dropped.
        SelectionWebView other = new SelectionWebView(activity);
        activity.rootLayout.addView(other);
        assertTrue(client.onRenderProcessGone(other, new RenderProcessGoneDetail() {
            @Override public boolean didCrash() { return true; }
            @Override public int rendererPriorityAtExit() { return 0; }
        }));
        // Destroying the dropped view only takes effect after the looper runs.
        idle();
        assertTrue(shadowOf(other).wasDestroyCalled());
        assertSame(view, activity.webView);
        // An extra view's renderer loss leaves both the page and the activity in place.
        assertSame(activity, controller.get());

        // For the page's own view a null detail is accepted; the page is dropped at once and the
        // activity is no longer ready.
        assertTrue(client.onRenderProcessGone(view, null));
        assertNull(activity.webView);
        assertFalse(activity.pageReady);
        assertTrue(shadowOf(view).wasDestroyCalled());
        // Only the status bar spacer stays.
        assertEquals(1, activity.rootLayout.getChildCount());
        assertSame(activity.statusBarSpacer, activity.rootLayout.getChildAt(0));
        // The recreation is posted, so the controller reports a new activity only after the looper
        // runs.
        idle();
        assertNotSame(activity, controller.get());
    }

    @Test
    public void aMainFrameErrorRestartsTheLocalServerOnce() throws Exception {
        MainActivity activity = BehindReleaseCheck.start();
        SelectionWebView view = activity.webView;
        // The same connect error is reused for every failure in this test.
        WebResourceError error = new WebResourceError() {
            @Override public int getErrorCode() { return WebViewClient.ERROR_CONNECT; }
            @Override public CharSequence getDescription() { return "net::ERR_CONNECTION_REFUSED"; }
        };
        String home = activity.localServer.localUrl();
        // A subframe failure, here app.js, leaves the server running and shows no toast.
        client(activity).onReceivedError(view, request(home + "app.js", false), error);
        assertTrue(activity.localServer.isRunning());
        assertNull(ShadowToast.getLatestToast());

        // The new server meets the release check and cannot start, so the page goes online.
        LocalUiServer old = activity.localServer;
        // The old listener is kept to prove it was closed, not just abandoned.
        ServerSocket oldListener = old.serverSocket;
        // A main-frame failure stops the old server and replaces it with a new one. That one
        // cannot start, so the view loads the online site, the restart flag is set, and a toast
        // explains the switch.
        client(activity).onReceivedError(view, request(home, true), error);
        assertFalse(old.isRunning());
        assertTrue("the old server still listens", oldListener.isClosed());
        assertNotSame(old, activity.localServer);
        assertFalse(activity.localServer.isRunning());
        assertTrue(activity.localServerRestarted);
        assertEquals("https://shopapp.example/", shadowOf(view).getLastLoadedUrl());
        assertEquals("本机界面暂时无法启动，已切换到联网模式", ShadowToast.getTextOfLatestToast());

        // Until a local page finishes, a further failure only gets the plain notice.
        client(activity).onReceivedError(view, request("http://127.0.0.1:48123/", true), error);
        assertEquals("页面暂时无法连接，请检查网络后重试", ShadowToast.getTextOfLatestToast());

        // The staff page never falls back to the online site.
        activity.localServerRestarted = false;
        activity.staffMode = true;
        // loadUrl sets the last loaded URL. Because it is still the employee URL after the error,
        // no fallback load took place, and only the staff notice appears.
        view.loadUrl("http://127.0.0.1:1/employee");
        client(activity).onReceivedError(view, request("http://127.0.0.1:1/employee", true), error);
        assertEquals("http://127.0.0.1:1/employee", shadowOf(view).getLastLoadedUrl());
        assertEquals("员工界面未能恢复，请重新打开员工入口。原资料已保留。", ShadowToast.getTextOfLatestToast());
    }
}
