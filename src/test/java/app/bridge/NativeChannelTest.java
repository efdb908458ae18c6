/*
 * Hands JalvaliaNative messages straight to DeviceBindingBridge.callbackRouter.onMessage, as the
 * WebView's message listener would, and records each reply the bridge posts back through a
 * ReplyProxyPeer around the page proxy. send turns the WEB_MESSAGE_LISTENER feature name on only
 * around each delivery, and tearDown removes it again. call builds numbered operation messages
 * that carry their epoch as a string. openStaffPage rebuilds the state openStaffSession would
 * leave, so staff-side operations can run without a multi-profile WebView. The tests cover hello
 * and invalidate with the rules for dropping messages, staff identity and account checks,
 * challenge calls to EmployeeCentralStandIn, returning to login, camera permission per page, and
 * teardown.
 */
package app.bridge;

import android.*;
import android.content.*;
import android.net.*;
import android.os.*;
import android.webkit.*;
import app.boundary.*;
import app.webmessage.*;
import com.jalvalia.mobile.*;
import java.util.*;
import java.util.concurrent.*;
import javax.net.ssl.*;
import org.chromium.support_lib_boundary.*;
import org.json.*;
import org.junit.*;
import org.junit.runner.*;
import org.robolectric.*;
import org.robolectric.android.controller.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.*;
import stubs.central.*;
import stubs.keystore.*;

/** The JalvaliaNative channel, handed each message the way the WebView's listener would. */
@RunWith(RobolectricTestRunner.class)
public class NativeChannelTest {
  /**
   * The unavailability detail the store-home page gets when no profile support is present, matched
   * exactly in replies and errors.
   */
  static final String NO_PROFILES = "请更新 Android System WebView 以使用独立店内人员入口";
  static final String ACCOUNT = "'account':'0123456789'";
  /**
   * Ends on the confirmation key, so callers append its value and the closing brace. PASSWORDS +
   * "'other-pass'}" gives a mismatching confirmation, and PASSWORDS + "'secret-pass'}" a matching
   * one.
   */
  static final String PASSWORDS = ACCOUNT + ",'code':'123456','password':'secret-pass','confirmation':";

  /** The page side of the reply proxy: records what the app posts back. */
  final List<JSONObject> replies = new CopyOnWriteArrayList<>();
  /**
   * Each posted reply must parse as JSON, and a malformed reply fails the test through an
   * AssertionError.
   */
  final JsReplyProxyBoundaryInterface page = new JsReplyProxyBoundaryInterface() {
    @Override public void postMessage(String message) {
      try { replies.add(new JSONObject(message)); } catch (Exception e) { throw new AssertionError(e); }
    }
    @Override public Object getOrCreatePeer(Callable<Object> creation) { throw new UnsupportedOperationException(); }
  };
  ActivityController<MainActivity> controller;
  MainActivity activity;
  /**
   * Reassigned by openStaffPage and in the host-mode test, so send always talks to the current
   * binding.
   */
  DeviceBindingBridge bridge;
  SelectionWebView view;
  /**
   * Counts message ids, m1, m2 and so on; it starts at zero for each test because JUnit makes a
   * new instance per test.
   */
  int ids;

  @Before public void setUp() throws Exception {
    // The keystore is installed before the activity is created, and the staff key tests later read
    // and clear its KEYS.
    AndroidKeyStoreStandIn.install();
    controller = BehindReleaseCheck.controller();
    activity = controller.get();
    bridge = activity.deviceBinding;
    view = activity.webView;
  }

  @After public void tearDown() {
    WebViewApkFeatures.names.remove("WEB_MESSAGE_LISTENER");
  }

  /** Hands the page's message ('-quoted JSON) to the listener as the WebView would; the reply or null. */
  JSONObject send(String json, long waitMillis) throws Exception {
    int before = replies.size();
    WebViewApkFeatures.names.add("WEB_MESSAGE_LISTENER");
    try {
      bridge.callbackRouter.onMessage(view, new JsonScanner(0, json.replace('\'', '"')), Uri.parse(bridge.entryUrl), true, new ReplyProxyPeer(page));
      BehindReleaseCheck.idleUntil(waitMillis, () -> replies.size() != before);
    } finally {
      WebViewApkFeatures.names.remove("WEB_MESSAGE_LISTENER");
    }
    return replies.size() == before ? null : replies.get(replies.size() - 1);
  }

  /**
   * Asserts the reply succeeded and returns its result object; the whole reply is the failure
   * message.
   */
  JSONObject result(String operation, long epoch, String payload) throws Exception {
    JSONObject reply = send(call(operation, epoch, payload), 5000);
    assertTrue(reply.toString(), reply.getBoolean("ok"));
    return reply.getJSONObject("result");
  }

  /**
   * Asserts the reply failed and returns its error text.
   */
  String error(String operation, long epoch, String payload) throws Exception {
    JSONObject reply = send(call(operation, epoch, payload), 5000);
    assertFalse(reply.toString(), reply.getBoolean("ok"));
    return reply.getString("error");
  }

  /**
   * Waits only 300 ms, because a dropped message never produces a reply.
   */
  void silent(String json) throws Exception {
    assertNull(send(json, 300));
  }

  /** The epoch goes as a string: as a JSON number it would meet the blank number check. */
  String call(String operation, long epoch, String payload) {
    // For example, the first call("invalidate", 0, "{}") yields
    // {"id":"m1","operation":"invalidate","epoch":"0","payload":{}} once send swaps the quotes.
    return "{'id':'m" + ++ids + "','operation':'" + operation + "','epoch':'" + epoch + "','payload':" + payload + "}";
  }

  /** Leaves the activity as openStaffSession leaves it after opening the staff page of {@code account}. */
  DeviceBindingBridge openStaffPage(String account, String mode) throws Exception {
    // A fresh binding on the main database takes the place of the store-home one.
    DeviceBindingBridge staff = new DeviceBindingBridge(activity, activity.mainDatabase);
    // An empty account gives a delegate built from the context alone; otherwise it is backed by a
    // PrinterBinding for that account and opened in the given mode.
    DelegateSession delegate = account.isEmpty() ? new DelegateSession(activity.getApplicationContext())
        : new DelegateSession(new PrinterBinding(activity.getApplicationContext(), account), mode);
    // The delegate is restored at its own current generation before the binding takes it over.
    delegate.invoke(delegate.generation, "identity.restore", new JSONObject());
    staff.resetSession();
    staff.delegateSession = delegate;
    staff.returnToLoginAction = new MainTask(activity, 4);
    staff.storeHomeActive = false;
    staff.employeeEntry = null;
    activity.staffMode = true;
    SelectionWebView previous = view;
    // The new view goes to both the activity and this test, so later sends reach the staff page.
    activity.webView = view = new SelectionWebView(activity);
    activity.deviceBinding = staff;
    // configureWebView's staff branch stops at the profile cookie store (no multi-profile
    // WebView here); its binding step is this one.
    staff.bindPage(view, bridge.entryUrl);
    view.loadUrl(bridge.entryUrl + "/employee");
    // The new page goes under the status bar spacer and the old one is dropped, as openStaffSession does.
    activity.rootLayout.addView(view, 0, new android.widget.FrameLayout.LayoutParams(-1, -1));
    activity.rootLayout.removeView(previous);
    previous.stopLoading();
    previous.destroy();
    // The store-home binding is destroyed once its view is gone, and the field then holds the
    // staff binding.
    bridge.destroy();
    return bridge = staff;
  }

  @Test public void helloAndInvalidate() throws Exception {
    view.loadUrl(bridge.entryUrl + "/login");
    // A hello without an epoch is answered at epoch 0, and the store-home page reports the missing
    // profile support.
    assertEquals("{\"id\":\"h1\",\"epoch\":0,\"ok\":true,\"result\":{\"available\":false,\"detail\":\"" + NO_PROFILES + "\"}}",
        send("{'id':'h1','operation':'hello'}", 5000).toString());
    // Invalidate at the current epoch 0 answers with epoch 1.
    assertEquals("{\"id\":\"m1\",\"epoch\":1,\"ok\":true,\"result\":{}}", send(call("invalidate", 0, "{}"), 5000).toString());
    // Dropped without a reply: a stale epoch, an id outside the pattern, an epoch sent as a
    // JSON number, text over 1,600,000 chars, a subframe, a page outside /login.
    silent(call("invalidate", 0, "{}"));
    silent("{'id':'bad id','operation':'hello'}");
    silent("{'id':'h4','operation':'hello','pad':'" + "x".repeat(1_600_000) + "'}");
    silent("{'id':'i3','operation':'invalidate','epoch':1}");
    WebViewApkFeatures.names.add("WEB_MESSAGE_LISTENER");
    // A delivery marked as not from the main frame is dropped, even with the feature on.
    bridge.callbackRouter.onMessage(view, new JsonScanner(0, "{\"id\":\"h2\",\"operation\":\"hello\"}"), Uri.parse(bridge.entryUrl), false, new ReplyProxyPeer(page));
    // Once the page is on /employee, this binding's hello is no longer answered.
    view.loadUrl(bridge.entryUrl + "/employee");
    silent("{'id':'h3','operation':'hello'}");
    // Only the first hello and the invalidate were answered, and the epoch stayed at 1.
    assertEquals(2, replies.size());
    assertEquals(1, bridge.currentEpoch());
  }

  @Test public void storeHomeEntryOpensTheStaffPageOnlyWithMultiProfileSupport() throws Exception {
    view.loadUrl(bridge.entryUrl + "/login");
    assertEquals(NO_PROFILES, error("surface.openEmployee", 0, "{" + ACCOUNT + ",'mode':'restore'}"));
    assertEquals(NO_PROFILES, error("surface.loginEmployee", 0, "{" + ACCOUNT + ",'password':'secret-pass'}"));
    // Payload checks come before the profile check: a short password gets the length message,
    // while a valid one gets NO_PROFILES.
    assertEquals("密码必须为 8–64 个字符", error("surface.loginEmployee", 0, "{" + ACCOUNT + ",'password':'short'}"));
    // An unknown mode, or a missing one on the next line, is refused before availability is
    // considered.
    assertEquals("员工入口模式无效", error("surface.openEmployee", 0, "{" + ACCOUNT + ",'mode':'admin'}"));
    assertEquals("店内人员入口资料无效", error("surface.openEmployee", 0, "{" + ACCOUNT + "}"));
    // Identity operations are refused on the store-home page.
    assertEquals("店主页面只允许打开店内人员入口", error("identity.restore", 0, "{}"));
    // The entry bridge and openStaffSession refuse in their own words and leave the page as it was.
    try {
      // The entry bridge refuses by throwing SecurityException, not by replying.
      bridge.employeeEntry.openEmployeeEntry("0123456789", "restore", null);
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
    // After both refusals, the same view and binding remain, staff mode stays off, and the binding
    // is not destroyed.
    assertSame(view, activity.webView);
    assertSame(bridge, activity.deviceBinding);
    assertFalse(activity.staffMode || bridge.destroyed);
  }

  @Test public void staffIdentityRestoreAndAccountSelect() throws Exception {
    openStaffPage("", "activate");
    // With no account chosen, restore reports null device and store, an empty account, and a
    // session-only central account.
    assertEquals("{\"device\":null,\"store\":null,\"account\":\"\",\"account_mode\":\"activate\",\"central_account\":true,\"session_only\":true}",
        result("identity.restore", 0, "{}").toString());
    // Restore accepts only an empty payload.
    assertEquals("入口资料由原生客户端读取", error("identity.restore", 0, "{'x':'1'}"));
    assertEquals("请先填写并选择十位员工账号", error("identity.account.preparedLogin", 0, "{}"));
    assertEquals("仅能选择十位员工账号", error("identity.account.select", 0, "{" + ACCOUNT + ",'x':'1'}"));
    String selected = "{\"device\":null,\"store\":null,\"account\":\"0123456789\",\"account_mode\":\"activate\",\"central_account\":true,\"session_only\":true,\"prepared_login\":false}";
    // Selecting the same account twice is idempotent and returns the same result, including
    // prepared_login false.
    assertEquals(selected, result("identity.account.select", 0, "{" + ACCOUNT + "}").toString());
    assertEquals(selected, result("identity.account.select", 0, "{" + ACCOUNT + "}").toString());
    // Once an account is selected, a different one is refused on this page.
    assertEquals("本页已选择另一员工账号，请重新打开独立入口", error("identity.account.select", 0, "{'account':'9876543210'}"));
    // With the employee key in the keystore, restore reads it back through key.json.
    ((LabelPrinter) bridge.delegateSession.session.adapter).ensureKeyCreated();
    assertEquals(1, AndroidKeyStoreStandIn.KEYS.size());
    assertEquals(selected, result("identity.restore", 0, "{}").toString());
    // With the key gone, restore fails instead of returning the selected account.
    AndroidKeyStoreStandIn.KEYS.clear();
    assertEquals("员工 P256 密钥无效", error("identity.restore", 0, "{}"));
  }

  @Test public void staffAccountActionsStopAtTheirOwnChecksBeforeEmployeeCentral() throws Exception {
    openStaffPage("0123456789", "restore");
    // On a page opened in restore mode, activate is refused with the mismatch message even though
    // the account is the same.
    assertEquals("员工账号与当前入口不一致", error("identity.account.activate", 0, "{" + ACCOUNT + ",'password':'secret-pass'}"));
    assertEquals("两次密码不一致", error("identity.account.activate", 0, "{" + PASSWORDS + "'other-pass'}"));
    assertEquals("两次密码不一致", error("identity.account.reset", 0, "{" + PASSWORDS + "'other-pass'}"));
    // The missing-field message is blank but for the field's name.
    assertEquals("password", error("identity.account.restore", 0, "{" + ACCOUNT + ",'password':''}"));
    // identity.call checks the path against the session state: people needs an activated account,
    // session needs a login, login must match the current account, and any other path is refused.
    assertEquals("请先激活或恢复员工账号", error("identity.call", 0, "{'path':'/api/employee/people','body':{}}"));
    assertEquals("请先登录员工账号", error("identity.call", 0, "{'path':'/api/employee/session','body':{}}"));
    assertEquals("请重新核对当前员工账号", error("identity.call", 0, "{'path':'/api/employee/login','body':{'login_account':'0123456789','credential':'x','login_revision':'r'}}"));
    assertEquals("此员工入口尚未接通该工作操作", error("identity.call", 0, "{'path':'/api/admin','body':{}}"));
    // Operations the staff entry does not route are refused with their own message.
    assertEquals("此员工入口尚未接通该操作", error("ledger.list", 0, "{}"));
    // The label relay goes through the delegate, whose paths do not include it.
    try {
      // performLabelAction throws SecurityException instead of replying.
      bridge.performLabelAction("print", "r1", new JSONObject());
      fail();
    } catch (SecurityException expected) {
      assertEquals("此员工入口尚未接通该工作操作", expected.getMessage());
    }
    // None of the refusals above moved the session sequence past 1.
    assertEquals(1, bridge.getSessionSequence());
  }

  @Test public void staffActivationAndPreparedLoginStopAtTheChallengeNumberCheck() throws Exception {
    // The default socket factory is global to the JVM, so it is saved here and restored in
    // finally.
    SSLSocketFactory systemTrust = HttpsURLConnection.getDefaultSSLSocketFactory();
    try (EmployeeCentralStandIn central = new EmployeeCentralStandIn()) {
      // HTTPS connections then trust the central's certificates.
      HttpsURLConnection.setDefaultSSLSocketFactory(central.clientContext().getSocketFactory());
      openStaffPage("0123456789", "activate");
      // The employee key is made and the challenge asked for; the challenge's numeric
      // expiry then meets the blank JSON number check.
      assertEquals("员工数据格式无效，原资料已保留", error("identity.account.activate", 0, "{" + PASSWORDS + "'secret-pass'}"));
      // Only the challenge path was called; the numeric check stopped the flow before any further
      // request.
      assertEquals(Arrays.asList("/api/employee-central/challenge"), central.paths);
      JSONObject challenge = central.bodies.get(0);
      assertEquals("verify-activate", challenge.getString("action"));
      assertEquals("secret-pass", challenge.getJSONObject("body").getString("password"));
      // The challenge body carries the password and a public key with the es256 prefix.
      assertTrue(challenge.getJSONObject("body").getString("public_key").startsWith("es256:"));
      assertEquals(1, AndroidKeyStoreStandIn.KEYS.size());
      // The staff page opened from the login form carries the password once.
      bridge.delegateSession.preparedCredential = "secret-pass";
      assertEquals("员工数据格式无效，原资料已保留", error("identity.account.preparedLogin", 0, "{}"));
      assertEquals("verify-login", central.bodies.get(1).getString("action"));
      // The first prepared login used the credential up, so a second one is sent back to the login
      // page without calling the central.
      assertEquals("请返回登录页重新输入密码", error("identity.account.preparedLogin", 0, "{}"));
      // Reset is refused on the device before any call, which leaves the central's path count at
      // two.
      assertEquals("只能在员工原设备上重置密码", error("identity.account.reset", 0, "{" + PASSWORDS + "'secret-pass'}"));
      assertEquals(2, central.paths.size());
    } finally {
      HttpsURLConnection.setDefaultSSLSocketFactory(systemTrust);
    }
  }

  @Test public void staffReturnToLoginRecreatesTheActivity() throws Exception {
    DeviceBindingBridge staff = openStaffPage("", "activate");
    // returnToLogin accepts only an empty payload.
    assertEquals("无法返回登录页面", error("surface.returnToLogin", 0, "{'x':'1'}"));
    // The executor queues the recreation and then the reply; the looper runs them in that order.
    assertNull(send(call("surface.returnToLogin", 0, "{}"), 0));
    // Blocks until a no-op submitted after the message has run on the executor.
    staff.executor.submit(() -> {}).get(5, TimeUnit.SECONDS);
    // The feature name is present again while the looper runs, as it is during send, so the queued
    // reply can be delivered.
    WebViewApkFeatures.names.add("WEB_MESSAGE_LISTENER");
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("{\"accepted\":true}", replies.get(replies.size() - 1).getJSONObject("result").toString());
    assertTrue(activity.isDestroyed());
    assertTrue(staff.destroyed);
  }

  @Test public void nativeHostModeIsUnavailableWithoutItsHostConfig() throws Exception {
    // The entry origin is read before the binding is replaced.
    String origin = bridge.entryUrl, reason = "主机安全连接或原设备材料未就绪，请由主机安装端核对";
    // A fresh binding bound to a new view has no host configuration.
    bridge = new DeviceBindingBridge(activity, activity.mainDatabase);
    bridge.bindPage(view = new SelectionWebView(activity), origin);
    view.loadUrl(origin + "/employee");
    // hello and pairing both report the same unavailability reason.
    assertEquals("{\"available\":false,\"detail\":\"" + reason + "\"}", send("{'id':'h1','operation':'hello'}", 5000).getJSONObject("result").toString());
    assertEquals(reason, error("identity.pair", 0, "{'store':'s1','code':'123456'}"));
    try {
      bridge.performLabelAction("print", "r1", new JSONObject());
      fail();
    } catch (SecurityException expected) {
      assertEquals("请先登录本店人员账号", expected.getMessage());
    }
    // No authorization retry is offered at generation 0.
    assertFalse(bridge.canRetryAuthorize(0));
  }

  /**
   * Records whether the request was granted or denied; it always asks for video capture from a
   * fixed origin.
   */
  static final class CameraRequest extends PermissionRequest {
    final Uri origin;
    String answer;
    CameraRequest(Uri origin) { this.origin = origin; }
    @Override public Uri getOrigin() { return origin; }
    @Override public String[] getResources() { return new String[] {RESOURCE_VIDEO_CAPTURE}; }
    @Override public void grant(String[] resources) { answer = "granted"; }
    @Override public void deny() { answer = "denied"; }
  }

  @Test public void staffPageCameraRequestIsDenied() throws Exception {
    // The app holds the camera permission, so only the page decides the outcome.
    shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    Uri origin = Uri.parse(bridge.entryUrl);
    CameraRequest mainPage = new CameraRequest(origin), staffPage = new CameraRequest(origin);
    // The same origin is asked once before and once after the switch to the staff page.
    new ChromeClientHandler(activity).onPermissionRequest(mainPage);
    openStaffPage("", "activate");
    new ChromeClientHandler(activity).onPermissionRequest(staffPage);
    // The answers are posted, so the looper is drained before they are checked.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("granted", mainPage.answer);
    assertEquals("denied", staffPage.answer);
  }

  @Test public void teardownEndsTheChannel() throws Exception {
    view.loadUrl(bridge.entryUrl + "/login");
    assertTrue(send("{'id':'h1','operation':'hello'}", 5000).getBoolean("ok"));
    // Destroying the activity tears down the binding: page and employee entry are cleared, the
    // epoch stays at 1, and the executor terminates.
    controller.pause().stop().destroy();
    assertTrue(bridge.destroyed);
    assertNull(bridge.page);
    assertNull(bridge.employeeEntry);
    assertEquals(1, bridge.currentEpoch());
    assertTrue(bridge.executor.awaitTermination(5, TimeUnit.SECONDS));
    // After teardown, messages are dropped.
    silent("{'id':'h2','operation':'hello'}");
    // A second destroy leaves the epoch unchanged.
    bridge.destroy();
    assertEquals(1, bridge.currentEpoch());

    // A staff binding's teardown also drops its delegate on the executor.
    DeviceBindingBridge staff = new DeviceBindingBridge(activity, activity.mainDatabase);
    // A staff binding that was never bound still drops its delegate and return action when
    // destroyed.
    staff.delegateSession = new DelegateSession(activity.getApplicationContext());
    staff.returnToLoginAction = new MainTask(activity, 4);
    staff.destroy();
    assertTrue(staff.executor.awaitTermination(5, TimeUnit.SECONDS));
    assertNull(staff.delegateSession);
    assertNull(staff.returnToLoginAction);
  }
}
