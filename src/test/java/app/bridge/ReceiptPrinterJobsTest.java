/*
 * Drives the receipt-printer web-message handler the way the WebView host feeds it. start sets the
 * device manufacturer and model, routes the backend's session grant, starts MainActivity and
 * enables the web message listener feature, then wraps the activity's checkout session in a
 * WebRequestHandler of kind 1. send posts a JSON message through that handler and waits for the
 * reply the peer appends to replies. The tests cover the grant request and its refusals, receipt
 * checks up to the text-fit check, the session's teardown, and the session being absent on another
 * model.
 */
package app.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.webkit.CookieManager;
import app.boundary.WebViewApkFeatures;
import app.boundary.ReplyProxyPeer;
import app.webmessage.JsonScanner;
import com.jalvalia.mobile.BehindReleaseCheck;
import com.jalvalia.mobile.MainActivity;
import java.time.OffsetDateTime;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import org.chromium.support_lib_boundary.JsReplyProxyBoundaryInterface;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import stubs.backend.BackendStandIn;

/**
 * The receipt jobs from their entry: the handler MainActivity registers for "JalvaliaReceiptPrinter"
 * (WebRequestHandler kind 1 on the checkout session), fed as the WebView host would feed it.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceiptPrinterJobsTest {
    BackendStandIn backend;
    ActivityController<MainActivity> controller;
    MainActivity activity;
    CheckoutSession checkout;
    WebRequestHandler handler;
    String permissions = "[\"checkout_sale\"]";
    /**
     * awaitReply reads this list while the handler's reply path adds to it; a copy-on-write list
     * lets both proceed without locking.
     */
    final List<String> replies = new CopyOnWriteArrayList<>();
    /**
     * The peer turns every reply the handler posts into an entry in replies; peer creation is not
     * used and returns null.
     */
    final ReplyProxyPeer peer = new ReplyProxyPeer(new JsReplyProxyBoundaryInterface() {
        @Override public void postMessage(String message) { replies.add(message); }
        @Override public Object getOrCreatePeer(Callable<Object> creation) { return null; }
    });

    /** Starts the app on the built-in printer's device; the blank model pattern admits only an empty model. */
    void start(String model) throws Exception {
        ShadowBuild.setManufacturer("SUNMI");
        ShadowBuild.setModel(model);
        backend = new BackendStandIn();
        // The grant echoes the requested resource_id and returns the current permissions, a token,
        // and an expiry five minutes ahead.
        backend.route("/api/database-access/session", r -> {
            try {
                JSONObject body = new JSONObject(r.body);
                return BackendStandIn.Reply.json(200, new JSONObject().put("resource_id", body.getString("resource_id"))
                        .put("user_id", "owner-1").put("device_id", "dev-1").put("access_token", "dbaccess.t1")
                        .put("permissions", new org.json.JSONArray(permissions))
                        .put("expires_at", OffsetDateTime.now().plusMinutes(5).toString()).toString());
            } catch (Exception e) {
                // The route lambda cannot throw checked JSON exceptions, so they are rethrown
                // unchecked.
                throw new RuntimeException(e);
            }
        });
        BehindReleaseCheck.useServerBase(backend.base());
        controller = BehindReleaseCheck.controller();
        activity = controller.get();
        // The feature name is removed again in tearDown so that it does not stay set after this
        // test.
        WebViewApkFeatures.names.add("WEB_MESSAGE_LISTENER");
        checkout = activity.receiptPrinterBridge;
        // checkout is null on a device without the printer, so no handler or cookies are set up;
        // only the V3 test takes this path.
        if (checkout != null) {
            handler = new WebRequestHandler(checkout, 1);
            CookieManager.getInstance().setCookie(checkout.baseUrl, "sid=abc");
            CookieManager.getInstance().setCookie(checkout.baseUrl, "price_finder_csrf=t%2B1");
        }
    }

    @After
    public void tearDown() {
        WebViewApkFeatures.names.remove("WEB_MESSAGE_LISTENER");
        if (backend != null) backend.close();
    }

    JSONObject send(String json) throws Exception {
        // Recording the reply count first lets awaitReply wait for a reply beyond it, one that
        // belongs to this request.
        int before = replies.size();
        handler.onMessage(checkout.page, new JsonScanner(0, json), Uri.parse(checkout.baseUrl), true, peer);
        return BehindReleaseCheck.awaitReply(replies, before, json);
    }

    static String request(String action, String more) {
        // Every request uses id r1 and resource db-1, and more is spliced in raw just before the
        // closing brace.
        return "{\"id\":\"r1\",\"action\":\"" + action + "\",\"resource_id\":\"db-1\"" + more + "}";
    }

    /**
     * RECEIPT starts with a comma so it can be passed as more. Its numbers agree: 2 × 500 = 1000
     * total, 1200 received, 200 change.
     */
    static final String RECEIPT = ",\"receipt\":{\"\":\"T-1\",\"id\":\"T-1\",\"resource_id\":\"db-1\",\"created_at\":\"2026-01-02T10:00:00-03:00\","
            + "\"items\":[{\"title\":\"Yerba\",\"quantity\":\"2\",\"unit_cents\":500,\"original_cents\":1000,\"discount_cents\":0,\"total_cents\":1000}],"
            + "\"payments\":[{\"method\":\"pesos\",\"amount_cents\":1200}],\"total_cents\":1000,\"change_cents\":200,\"received_cents\":1200,\"pending_cents\":0}";

    @Test
    public void receiptPrepareAsksTheBackendForACheckoutGrant() throws Exception {
        start("");
        JSONObject ready = send(request("prepare", ""));
        assertEquals("{\"id\":\"r1\",\"ok\":true,\"data\":{\"ready\":true}}", ready.toString());
        BackendStandIn.Request grant = backend.requests.get(0);
        // The grant asks for db-1 with remote false; the headers carry the resource and the
        // decoded csrf token.
        assertEquals("{\"resource_id\":\"db-1\",\"remote\":false}", grant.body);
        assertEquals("db-1 t+1", grant.headers.get("x-zhiheng-database-resource") + " " + grant.headers.get("x-csrf-token"));

        // A malformed request is answered under an empty id; a refused grant names the account.
        assertEquals("{\"id\":\"\",\"ok\":false,\"error\":\"小票请求无效\"}", send(request("cut", "")).toString());
        permissions = "[\"checkout_view\"]";
        assertEquals("小票尚未发送：当前设备没有有效收银权限", send(request("prepare", "")).getString("error"));
        backend.route("/api/database-access/session", r -> BackendStandIn.Reply.json(403, "{}"));
        assertEquals("小票尚未发送：当前账号没有所选数据库的收银权限，请重新连接", send(request("prepare", "")).getString("error"));
    }

    @Test
    public void receiptPreviewAndPrintStopAtTheBlankTextPattern() throws Exception {
        start("");
        assertEquals("小票尚未发送：Identidad del ticket inválida", send(request("preview", RECEIPT.replace("\"\":\"T-1\",", ""))).getString("error"));
        assertEquals("小票尚未发送：小票不属于所选商品数据库", send(request("preview", RECEIPT.replace("\"resource_id\":\"db-1\",\"created", "\"resource_id\":\"db-2\",\"created"))).getString("error"));
        // The ticket is valid; its first line is spaced out by the blank pattern and cannot fit.
        assertEquals("小票尚未发送：文字过长，无法清晰打印", send(request("preview", RECEIPT)).getString("error"));

        assertEquals("请允许蓝牙权限后再打印，小票尚未发送", send(request("print", RECEIPT)).getString("error"));
        assertEquals(7822, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(activity.getApplication()).grantPermissions("android.permission.BLUETOOTH_CONNECT");
        assertEquals("小票尚未发送：文字过长，无法清晰打印", send(request("print", RECEIPT)).getString("error"));
        try (android.database.Cursor rows = checkout.dbHelper.getReadableDatabase().rawQuery("SELECT COUNT(*) FROM outputs", null)) {
            rows.moveToFirst();
            assertEquals(0, rows.getInt(0));
        }

        // Leaving the app invalidates the session; after teardown its messages are ignored.
        long generation = checkout.generation;
        controller.pause().stop();
        assertEquals(generation + 1, checkout.generation);
        controller.destroy();
        assertTrue(checkout.invalidated && checkout.executor.isShutdown());
        assertNull(activity.receiptPrinterBridge);
        replies.clear();
        // The old handler gets a message after teardown. Idling the main looper runs anything it
        // posted, and still no reply appears.
        handler.onMessage(checkout.page, new JsonScanner(0, request("prepare", "")), Uri.parse(checkout.baseUrl), true, peer);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(replies.isEmpty());
    }

    @Test
    public void receiptPrinterIsOnlyOfferedOnTheVerifiedDevice() throws Exception {
        start("V3");
        assertNull(checkout);
    }
}
