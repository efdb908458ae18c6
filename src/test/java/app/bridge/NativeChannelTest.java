package app.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.Manifest;
import android.os.Looper;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.content.Intent;
import app.boundary.DeviceAllowList;
import app.boundary.ReplyProxyPeer;
import app.webmessage.JsonScanner;
import com.jalvalia.mobile.BehindReleaseCheck;
import com.jalvalia.mobile.MainActivity;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import org.chromium.support_lib_boundary.JsReplyProxyBoundaryInterface;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import stubs.central.EmployeeCentralStandIn;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;
import org.robolectric.android.controller.ActivityController;
import stubs.keystore.AndroidKeyStoreStandIn;

/** The JalvaliaNative channel, handed each message the way the WebView's listener would. */
@RunWith(RobolectricTestRunner.class)
public class NativeChannelTest {
    /** The page side of the reply proxy: records what the app posts back. */
    static final class PageReplies implements JsReplyProxyBoundaryInterface {
        final List<JSONObject> got = new CopyOnWriteArrayList<>();
        @Override public void postMessage(String message) {
            try { got.add(new JSONObject(message)); } catch (Exception e) { throw new AssertionError(e); }
        }
        @Override public Object getOrCreatePeer(Callable<Object> creation) { throw new UnsupportedOperationException(); }
    }

    ActivityController<MainActivity> controller;
    MainActivity activity;
    final PageReplies page = new PageReplies();

    @Before public void setUp() throws Exception {
        AndroidKeyStoreStandIn.install();
        controller = BehindReleaseCheck.controller();
        activity = controller.get();
    }

    @After public void tearDown() {
        DeviceAllowList.allowedBuilds.remove("WEB_MESSAGE_LISTENER");
    }

    /**
     * Hands one message from {@code view} to the bridge's listener, as a WebView that lists
     * message-listener support would, and returns the reply, or null when none came.
     */
    JSONObject send(DeviceBindingBridge bridge, SelectionWebView view, String json) throws Exception {
        return send(bridge, view, json, 5000);
    }

    /** Sends a message that must get no reply. */
    void silent(DeviceBindingBridge bridge, SelectionWebView view, String json) throws Exception {
        assertNull(send(bridge, view, json, 300));
    }

    JSONObject send(DeviceBindingBridge bridge, SelectionWebView view, String json, long waitMillis) throws Exception {
        int before = page.got.size();
        DeviceAllowList.allowedBuilds.add("WEB_MESSAGE_LISTENER");
        try {
            bridge.callbackRouter.onMessage(view, new JsonScanner(0, json), Uri.parse(bridge.entryUrl), true, new ReplyProxyPeer(page));
            long deadline = System.currentTimeMillis() + waitMillis;
            while (page.got.size() == before && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle();
                if (page.got.size() == before) Thread.sleep(10);
            }
        } finally {
            DeviceAllowList.allowedBuilds.remove("WEB_MESSAGE_LISTENER");
        }
        return page.got.size() == before ? null : page.got.get(page.got.size() - 1);
    }

    String error(DeviceBindingBridge bridge, SelectionWebView view, String json) throws Exception {
        JSONObject reply = send(bridge, view, json);
        assertFalse(reply.toString(), reply.getBoolean("ok"));
        return reply.getString("error");
    }

    static String call(String id, String operation, long epoch, String payload) {
        return "{\"id\":\"" + id + "\",\"operation\":\"" + operation + "\",\"epoch\":\"" + epoch + "\",\"payload\":" + payload + "}";
    }

    /** Leaves the activity as openStaffSession leaves it after opening the staff page of {@code account}. */
    DeviceBindingBridge openStaffPage(String account, String mode) throws Exception {
        DeviceBindingBridge staff = new DeviceBindingBridge(activity, activity.mainDatabase);
        DelegateSession delegate = account.isEmpty() ? new DelegateSession(activity.getApplicationContext())
                : new DelegateSession(new PrinterBinding(activity.getApplicationContext(), account), mode);
        delegate.invoke(delegate.generation, "identity.restore", new JSONObject());
        staff.resetSession();
        staff.delegateSession = delegate;
        staff.returnToLoginAction = new MainTask(activity, 4);
        staff.storeHomeActive = false;
        staff.pendingTask = null;
        DeviceBindingBridge previous = activity.deviceBinding;
        activity.staffMode = true;
        activity.webView = new SelectionWebView(activity);
        activity.deviceBinding = staff;
        // configureWebView's staff branch stops at the profile cookie store (no multi-profile
        // WebView here); its binding step is this one.
        Uri origin = Uri.parse(activity.localServer.localUrl());
        staff.bindPage(activity.webView, origin.getScheme() + "://" + origin.getAuthority());
        activity.webView.loadUrl(activity.localServer.localUrl() + "employee");
        previous.destroy();
        return staff;
    }

    @Test public void helloAndInvalidate() throws Exception {
        DeviceBindingBridge bridge = activity.deviceBinding;
        SelectionWebView view = activity.webView;
        view.loadUrl(bridge.entryUrl + "/login");
        assertEquals("{\"id\":\"h1\",\"epoch\":0,\"ok\":true,\"result\":{\"available\":false,\"detail\":\"请更新 Android System WebView 以使用独立店内人员入口\"}}",
                send(bridge, view, "{\"id\":\"h1\",\"operation\":\"hello\"}").toString());
        assertEquals("{\"id\":\"i1\",\"epoch\":1,\"ok\":true,\"result\":{}}", send(bridge, view, call("i1", "invalidate", 0, "{}")).toString());
        assertEquals(1, bridge.currentEpoch());
        // Dropped without a reply: a stale epoch, an id outside the pattern, an epoch sent as a
        // JSON number (the number check is blank), a page outside /login, a subframe.
        silent(bridge, view, call("i2", "invalidate", 0, "{}"));
        silent(bridge, view, "{\"id\":\"bad id\",\"operation\":\"hello\"}");
        silent(bridge, view, "{\"id\":\"i3\",\"operation\":\"invalidate\",\"epoch\":1}");
        DeviceAllowList.allowedBuilds.add("WEB_MESSAGE_LISTENER");
        bridge.callbackRouter.onMessage(view, new JsonScanner(0, "{\"id\":\"h2\",\"operation\":\"hello\"}"), Uri.parse(bridge.entryUrl), false, new ReplyProxyPeer(page));
        view.loadUrl(bridge.entryUrl + "/employee");
        silent(bridge, view, "{\"id\":\"h3\",\"operation\":\"hello\"}");
        assertEquals(2, page.got.size());
        assertEquals(1, bridge.currentEpoch());
    }

    @Test public void storeHomeEntryOpensTheStaffPageOnlyWithMultiProfileSupport() throws Exception {
        DeviceBindingBridge bridge = activity.deviceBinding;
        SelectionWebView view = activity.webView;
        view.loadUrl(bridge.entryUrl + "/login");
        assertEquals("请更新 Android System WebView 以使用独立店内人员入口",
                error(bridge, view, call("o1", "surface.openEmployee", 0, "{\"account\":\"0123456789\",\"mode\":\"restore\"}")));
        assertEquals("请更新 Android System WebView 以使用独立店内人员入口",
                error(bridge, view, call("o2", "surface.loginEmployee", 0, "{\"account\":\"0123456789\",\"password\":\"secret-pass\"}")));
        assertEquals("密码必须为 8–64 个字符", error(bridge, view, call("o3", "surface.loginEmployee", 0, "{\"account\":\"0123456789\",\"password\":\"short\"}")));
        assertEquals("员工入口模式无效", error(bridge, view, call("o4", "surface.openEmployee", 0, "{\"account\":\"0123456789\",\"mode\":\"admin\"}")));
        assertEquals("店内人员入口资料无效", error(bridge, view, call("o5", "surface.openEmployee", 0, "{\"account\":\"0123456789\"}")));
        assertEquals("店主页面只允许打开店内人员入口", error(bridge, view, call("o6", "identity.restore", 0, "{}")));
        // The entry bridge and openStaffSession refuse in their own words and leave the page as it was.
        try {
            bridge.pendingTask.openEmployeeEntry("0123456789", "restore", null);
            fail();
        } catch (SecurityException expected) {
            assertEquals("本机独立人员入口暂不可用，请更新 WebView 后重试", expected.getMessage());
        }
        try {
            activity.openStaffSession(activity.localServer.localUrl() + "employee", "0123456789", "restore", null);
            fail();
        } catch (SecurityException expected) {
            assertEquals("独立员工页面未能打开，请更新 WebView 并核对原资料。", expected.getMessage());
        }
        assertSame(view, activity.webView);
        assertSame(bridge, activity.deviceBinding);
        assertFalse(activity.staffMode);
        assertFalse(bridge.destroyed);
    }

    @Test public void staffIdentityRestoreAndAccountSelect() throws Exception {
        DeviceBindingBridge staff = openStaffPage("", "activate");
        SelectionWebView view = activity.webView;
        assertEquals("{\"id\":\"h1\",\"epoch\":0,\"ok\":true,\"result\":{\"available\":false,\"detail\":\"请更新 Android System WebView 以使用独立店内人员入口\"}}",
                send(staff, view, "{\"id\":\"h1\",\"operation\":\"hello\"}").toString());
        assertEquals("{\"device\":null,\"store\":null,\"account\":\"\",\"account_mode\":\"activate\",\"central_account\":true,\"session_only\":true}",
                send(staff, view, call("r1", "identity.restore", 0, "{}")).getJSONObject("result").toString());
        assertEquals("入口资料由原生客户端读取", error(staff, view, call("r2", "identity.restore", 0, "{\"x\":\"1\"}")));
        assertEquals("请先填写并选择十位员工账号", error(staff, view, call("r3", "identity.account.preparedLogin", 0, "{}")));
        assertEquals("仅能选择十位员工账号", error(staff, view, call("s1", "identity.account.select", 0, "{\"account\":\"0123456789\",\"x\":\"1\"}")));
        String selected = "{\"device\":null,\"store\":null,\"account\":\"0123456789\",\"account_mode\":\"activate\",\"central_account\":true,\"session_only\":true,\"prepared_login\":false}";
        assertEquals(selected, send(staff, view, call("s2", "identity.account.select", 0, "{\"account\":\"0123456789\"}")).getJSONObject("result").toString());
        assertEquals(selected, send(staff, view, call("s3", "identity.account.select", 0, "{\"account\":\"0123456789\"}")).getJSONObject("result").toString());
        assertEquals("本页已选择另一员工账号，请重新打开独立入口", error(staff, view, call("s4", "identity.account.select", 0, "{\"account\":\"9876543210\"}")));
        // With the employee key in the keystore, restore reads it back through key.json.
        DelegateSession delegate = staff.delegateSession;
        ((LabelPrinter) delegate.session.adapter).ensureKeyCreated();
        assertEquals(1, AndroidKeyStoreStandIn.KEYS.size());
        assertEquals(selected, send(staff, view, call("r4", "identity.restore", 0, "{}")).getJSONObject("result").toString());
        AndroidKeyStoreStandIn.KEYS.clear();
        assertEquals("员工 P256 密钥无效", error(staff, view, call("r5", "identity.restore", 0, "{}")));
    }

    @Test public void staffAccountActionsStopAtTheirOwnChecksBeforeEmployeeCentral() throws Exception {
        DeviceBindingBridge staff = openStaffPage("0123456789", "restore");
        SelectionWebView view = activity.webView;
        String account = "\"account\":\"0123456789\"";
        assertEquals("员工账号与当前入口不一致", error(staff, view, call("a1", "identity.account.activate", 0, "{" + account + ",\"password\":\"secret-pass\"}")));
        assertEquals("两次密码不一致", error(staff, view, call("a2", "identity.account.activate", 0, "{" + account + ",\"code\":\"123456\",\"password\":\"secret-pass\",\"confirmation\":\"other-pass\"}")));
        // The missing-field message is blank but for the field's name.
        assertEquals("password", error(staff, view, call("a3", "identity.account.restore", 0, "{" + account + ",\"password\":\"\"}")));
        assertEquals("两次密码不一致", error(staff, view, call("a4", "identity.account.reset", 0, "{" + account + ",\"code\":\"123456\",\"password\":\"secret-pass\",\"confirmation\":\"other\"}")));
        assertEquals("请返回登录页重新输入密码", error(staff, view, call("p1", "identity.account.preparedLogin", 0, "{}")));
        assertEquals("请先激活或恢复员工账号", error(staff, view, call("c1", "identity.call", 0, "{\"path\":\"/api/employee/people\",\"body\":{}}")));
        assertEquals("请先登录员工账号", error(staff, view, call("c2", "identity.call", 0, "{\"path\":\"/api/employee/session\",\"body\":{}}")));
        assertEquals("请重新核对当前员工账号", error(staff, view, call("c3", "identity.call", 0, "{\"path\":\"/api/employee/login\",\"body\":{\"login_account\":\"0123456789\",\"credential\":\"x\",\"login_revision\":\"r\"}}")));
        assertEquals("此员工入口尚未接通该工作操作", error(staff, view, call("c4", "identity.call", 0, "{\"path\":\"/api/admin\",\"body\":{}}")));
        assertEquals("此员工入口尚未接通该操作", error(staff, view, call("c5", "ledger.list", 0, "{}")));
        // The label relay goes through the delegate, whose paths do not include it.
        try {
            staff.performLabelAction("print", "r1", new JSONObject());
            fail();
        } catch (SecurityException expected) {
            assertEquals("此员工入口尚未接通该工作操作", expected.getMessage());
        }
        assertEquals(1, staff.getSessionSequence());
    }

    @Test public void staffReturnToLoginRecreatesTheActivity() throws Exception {
        DeviceBindingBridge staff = openStaffPage("", "activate");
        SelectionWebView view = activity.webView;
        assertEquals("无法返回登录页面", error(staff, view, call("b1", "surface.returnToLogin", 0, "{\"x\":\"1\"}")));
        JSONObject reply = send(staff, view, call("b2", "surface.returnToLogin", 0, "{}"));
        assertEquals("{\"id\":\"b2\",\"epoch\":0,\"ok\":true,\"result\":{\"accepted\":true}}", reply.toString());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isDestroyed());
        assertTrue(staff.destroyed);
    }

    @Test public void nativeHostModeIsUnavailableWithoutItsHostConfig() throws Exception {
        DeviceBindingBridge host = new DeviceBindingBridge(activity, activity.mainDatabase);
        SelectionWebView view = new SelectionWebView(activity);
        host.bindPage(view, activity.deviceBinding.entryUrl);
        view.loadUrl(host.entryUrl + "/employee");
        String reason = "主机安全连接或原设备材料未就绪，请由主机安装端核对";
        JSONObject hello = send(host, view, "{\"id\":\"h1\",\"operation\":\"hello\"}");
        assertEquals("{\"available\":false,\"detail\":\"" + reason + "\"}", hello.getJSONObject("result").toString());
        assertEquals(reason, error(host, view, call("n1", "identity.restore", 0, "{}")));
        assertEquals(reason, error(host, view, call("n2", "identity.pair", 0, "{\"store\":\"s1\",\"code\":\"123456\"}")));
        assertEquals(reason, error(host, view, call("n3", "camera.authorize", 0, "{\"action\":\"scale\"}")));
        assertEquals(reason, error(host, view, call("n4", "ledger.list", 0, "{}")));
        try {
            host.performLabelAction("print", "r1", new JSONObject());
            fail();
        } catch (SecurityException expected) {
            assertEquals("请先登录本店人员账号", expected.getMessage());
        }
        assertFalse(host.canRetryAuthorize(0));
    }

    static final class PageCameraRequest extends PermissionRequest {
        final Uri origin;
        String answer;
        PageCameraRequest(Uri origin) { this.origin = origin; }
        @Override public Uri getOrigin() { return origin; }
        @Override public String[] getResources() { return new String[] {RESOURCE_VIDEO_CAPTURE}; }
        @Override public void grant(String[] resources) { answer = "granted"; }
        @Override public void deny() { answer = "denied"; }
    }

    static final class ImageChooser extends WebChromeClient.FileChooserParams {
        @Override public int getMode() { return MODE_OPEN; }
        @Override public String[] getAcceptTypes() { return new String[] {"image/png"}; }
        @Override public boolean isCaptureEnabled() { return false; }
        @Override public CharSequence getTitle() { return null; }
        @Override public String getFilenameHint() { return null; }
        @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT); }
    }

    @Test public void staffCameraAndFileChooserGates() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Uri origin = Uri.parse(activity.deviceBinding.entryUrl);
        PageCameraRequest mainPage = new PageCameraRequest(origin);
        new ChromeClientHandler(activity).onPermissionRequest(mainPage);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("granted", mainPage.answer);

        DeviceBindingBridge staff = openStaffPage("", "activate");
        ChromeClientHandler chrome = new ChromeClientHandler(activity);
        PageCameraRequest staffPage = new PageCameraRequest(origin);
        chrome.onPermissionRequest(staffPage);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("denied", staffPage.answer);

        Uri[] picked = {Uri.parse("content://media/external/images/media/7")};
        List<Object> results = new CopyOnWriteArrayList<>();
        ValueCallback<Uri[]> callback = value -> results.add(value == null ? "null" : value[0].toString());
        chrome.onShowFileChooser(activity.webView, callback, new ImageChooser());
        activity.deliverFileChooserResult(picked);
        chrome.onShowFileChooser(activity.webView, callback, new ImageChooser());
        staff.resetSession();
        activity.deliverFileChooserResult(picked);
        assertEquals(java.util.Arrays.asList("content://media/external/images/media/7", "null"), results);
    }

    @Test public void teardownEndsTheChannel() throws Exception {
        DeviceBindingBridge bridge = activity.deviceBinding;
        SelectionWebView view = activity.webView;
        view.loadUrl(bridge.entryUrl + "/login");
        assertTrue(send(bridge, view, "{\"id\":\"h1\",\"operation\":\"hello\"}").getBoolean("ok"));
        controller.pause().stop().destroy();
        assertTrue(bridge.destroyed);
        assertNull(bridge.page);
        assertNull(bridge.pendingTask);
        assertEquals(1, bridge.currentEpoch());
        assertTrue(bridge.executor.awaitTermination(5, java.util.concurrent.TimeUnit.SECONDS));
        silent(bridge, view, "{\"id\":\"h2\",\"operation\":\"hello\"}");
        bridge.destroy();
        assertEquals(1, bridge.currentEpoch());

        // A staff binding's teardown also drops its delegate on the executor.
        DeviceBindingBridge staff = new DeviceBindingBridge(activity, activity.mainDatabase);
        staff.delegateSession = new DelegateSession(activity.getApplicationContext());
        staff.returnToLoginAction = new MainTask(activity, 4);
        staff.destroy();
        assertTrue(staff.executor.awaitTermination(5, java.util.concurrent.TimeUnit.SECONDS));
        assertNull(staff.delegateSession);
        assertNull(staff.returnToLoginAction);
    }

    @Test public void staffActivationAndPreparedLoginStopAtTheChallengeNumberCheck() throws Exception {
        SSLSocketFactory systemTrust = HttpsURLConnection.getDefaultSSLSocketFactory();
        try (EmployeeCentralStandIn central = new EmployeeCentralStandIn()) {
            HttpsURLConnection.setDefaultSSLSocketFactory(central.clientContext().getSocketFactory());
            DeviceBindingBridge staff = openStaffPage("0123456789", "activate");
            SelectionWebView view = activity.webView;
            // The employee key is made, the challenge asked for; the challenge's numeric expiry
            // then meets the blank JSON number check.
            assertEquals("员工数据格式无效，原资料已保留", error(staff, view, call("a1", "identity.account.activate", 0,
                    "{\"account\":\"0123456789\",\"code\":\"123456\",\"password\":\"secret-pass\",\"confirmation\":\"secret-pass\"}")));
            assertEquals(java.util.Arrays.asList("/api/employee-central/challenge"), central.paths);
            JSONObject challenge = central.bodies.get(0);
            assertEquals("verify-activate", challenge.getString("action"));
            assertEquals("secret-pass", challenge.getJSONObject("body").getString("password"));
            assertTrue(challenge.getJSONObject("body").getString("public_key").startsWith("es256:"));
            assertEquals(1, AndroidKeyStoreStandIn.KEYS.size());
            // The staff page opened from the login form carries the password once.
            staff.delegateSession.preparedCredential = "secret-pass";
            assertEquals("员工数据格式无效，原资料已保留", error(staff, view, call("p1", "identity.account.preparedLogin", 0, "{}")));
            assertEquals("verify-login", central.bodies.get(1).getString("action"));
            assertEquals("请返回登录页重新输入密码", error(staff, view, call("p2", "identity.account.preparedLogin", 0, "{}")));
            assertEquals("只能在员工原设备上重置密码", error(staff, view, call("r1", "identity.account.reset", 0,
                    "{\"account\":\"0123456789\",\"code\":\"123456\",\"password\":\"secret-pass\",\"confirmation\":\"secret-pass\"}")));
            assertEquals(2, central.paths.size());
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(systemTrust);
        }
    }
}
