/*
 * Exercises the activity's hardware scanner bridge against a ScannerServiceStandIn registered with
 * Robolectric for the scanner's bind intent. Each test builds the activity through
 * BehindReleaseCheck and takes the page interface from the WebView. It then drives the option
 * call, key events with scan code 388 and lifecycle steps. The registered service records every
 * command it receives, so tests compare whole command lists in order. lastScript idles the main
 * looper first because the bridge reports status and scans through scripts posted to the WebView,
 * whose exact text status rebuilds for comparison.
 */
package app.bridge;

import android.app.*;
import android.content.*;
import android.os.*;
import android.view.*;
import com.jalvalia.mobile.*;
import java.util.*;
import org.junit.*;
import org.junit.runner.*;
import org.robolectric.*;
import org.robolectric.android.controller.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.*;
import stubs.sunmiscanner.*;

/** The handheld's scanner: options from the page, the scan key, the scanner's lifecycle. */
@RunWith(RobolectricTestRunner.class)
public class SunmiScannerTest {
  /**
   * ON is recorded at a press before the scan starts and OFF after it stops, as the command lists
   * in the tests show.
   */
  static final String ON = "17:com.jalvalia.mobile", OFF = "18:com.jalvalia.mobile";
  ActivityController<MainActivity> controller;
  MainActivity activity;
  JsBridge page;

  /**
   * The interface is fetched from the WebView's shadow under its registered name, so calls go
   * through the object the page itself would use.
   */
  @Before public void setUp() throws Exception {
    controller = BehindReleaseCheck.controller();
    activity = controller.get();
    page = (JsBridge) shadowOf(activity.webView).getJavascriptInterface("JalvaliaAndroid");
  }

  /** Registers {@code service} for the component the app binds; null: nothing answers. */
  ScannerServiceStandIn install(ScannerServiceStandIn service) {
    ComponentName name = new ComponentName("com.sunmi.scanner", "com.sunmi.scanner.service.ScannerService");
    // The action and component together decide which service answers the bind; a null service
    // makes Robolectric connect with a null binder, which the tests use for an unusable interface.
    shadowOf(activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
        new Intent("com.sunmi.scanner.IScanInterface").setComponent(name), service == null ? null : name, service);
    return service;
  }

  /**
   * Idles first so tasks the bridge posted to the main looper, script evaluations included, have
   * run before the last script is read.
   */
  String lastScript() {
    shadowOf(Looper.getMainLooper()).idle();
    return shadowOf(activity.webView).getLastEvaluatedJavascript();
  }

  /**
   * The message becomes JSON null or a quoted string with no escaping, so messages used here must
   * not contain quotes.
   */
  static String status(boolean ready, boolean qr, String message) {
    return "window.JalvaliaSunmiHandheld && window.JalvaliaSunmiHandheld.receiveHardwareStatus({\"ready\":" + ready
        + ",\"fallback_enabled\":" + qr + ",\"message\":" + (message == null ? "null" : "\"" + message + "\"") + "});";
  }

  /**
   * Uses the KeyEvent constructor with an unknown key code and scan code 388, and asserts the
   * activity consumed the event.
   */
  void key(int action) {
    assertTrue(activity.dispatchKeyEvent(new KeyEvent(0, 0, action, KeyEvent.KEYCODE_UNKNOWN, 0, 0, 0, 388)));
  }

  @Test public void scanOptionsBindTheScannerAndReportItsState() throws Exception {
    ScannerServiceStandIn service = install(new ScannerServiceStandIn(121, 0));
    // The call answers pending at once; the status script and the first recorded command appear
    // only after lastScript runs the main looper.
    assertEquals("{\"ok\":true,\"pending\":true}", page.setSunmiScanOptions(true, false));
    assertEquals(status(true, false, null), lastScript());
    assertEquals(Arrays.asList("4"), service.commands);
    assertTrue(activity.sunmiScanner.modelKnown);

    // A page that changed between the call (on the page's JavaScript thread) and the UI task
    // leaves the scanner as it is.
    Thread pageThread = new Thread(() -> page.setSunmiScanOptions(false, true));
    pageThread.start();
    pageThread.join(5000);
    assertFalse("the page's call has not returned", pageThread.isAlive());
    // Bumping pageGeneration before the queued UI task runs makes that task stale, so ready stays
    // true and QR stays off instead of taking the false and true the thread asked for.
    activity.pageGeneration++;
    lastScript();
    assertTrue(activity.sunmiScanner.ready);
    assertFalse(activity.sunmiScanner.fallbackEnabled);
    // A head-less model is refused.
    install(new ScannerServiceStandIn(100, 0));
    page.setSunmiScanOptions(true, false);
    assertEquals(status(true, false, "此设备没有可用的商米扫码头"), lastScript());
    assertFalse(activity.sunmiScanner.modelKnown);
    // No service answers: Robolectric connects with a null binder.
    install(null);
    page.setSunmiScanOptions(true, true);
    assertEquals(status(true, true, "商米扫码接口不可用，请检查扫码服务版本"), lastScript());
    // A device without the service.
    shadowOf(activity.getApplication()).declareActionUnbindable("com.sunmi.scanner.IScanInterface");
    page.setSunmiScanOptions(true, false);
    assertEquals(status(true, false, "此设备不支持商米物理扫码服务"), lastScript());
    // The staff page has no access.
    activity.staffMode = true;
    assertTrue(page.setSunmiScanOptions(true, false).contains("\"error\""));
  }

  @Test public void scanKeyDeliversABarcodeToThePage() throws Exception {
    ScannerServiceStandIn service = install(new ScannerServiceStandIn(121, 0));
    page.setSunmiScanOptions(true, false);
    lastScript();
    // A press on a ready scanner adds ON and then "2" after the earlier "4"; the release adds "3"
    // and OFF and leaves the service not scanning.
    key(KeyEvent.ACTION_DOWN);
    assertEquals(Arrays.asList("4", ON, "2"), service.commands);
    service.read("7791234567890", "EAN-13");
    assertEquals("window.JalvaliaSunmiHandheld && window.JalvaliaSunmiHandheld.receiveHardwareScan({\"value\":\"7791234567890\",\"format\":\"EAN-13\"});", lastScript());
    // One scan per press: a second read of the same press is dropped.
    service.read("7790000000001", "EAN-13");
    // The first value is still in the last script, so the second read of the same press evaluated
    // nothing.
    assertTrue(lastScript().contains("7791234567890"));
    key(KeyEvent.ACTION_UP);
    assertEquals(Arrays.asList("4", ON, "2", "3", OFF), service.commands);
    assertFalse(service.scanning);

    // Without QR enabled a QR code is dropped; an unknown format gets a notice.
    key(KeyEvent.ACTION_DOWN);
    // Comparing with the script from before the read shows that a dropped QR code evaluates
    // nothing at all.
    String before = lastScript();
    service.read("https://example.invalid/x", "QR_CODE");
    assertEquals(before, lastScript());
    // A read whose format is not recognised produces a notice script instead of a scan.
    service.read("ABC", "AZTEC");
    assertTrue(lastScript().contains("无法确认扫码类型，请重新扫描商品条形码"));
    key(KeyEvent.ACTION_UP);
  }

  @Test public void qrScanningOnTheVerifyingModelRestoresTheSetting() throws Exception {
    // With the service built from 122, a press sends settings commands between "4" and ON, with
    // the same command sent both before and after the change, and the setting found is stored
    // under original-qr until the release restores it.
    ScannerServiceStandIn service = install(new ScannerServiceStandIn(122, 0));
    page.setSunmiScanOptions(true, true);
    assertEquals(status(true, true, null), lastScript());
    key(KeyEvent.ACTION_DOWN);
    lastScript();
    assertEquals(Arrays.asList("4", "7:scan9999999=0,293;", "6:scan1002000=1;", "7:scan9999999=0,293;", ON, "2"), service.commands);
    // The stored value is 0 and the default -1 marks absence, so reading 0 shows the record was
    // written.
    assertEquals(0, activity.getSharedPreferences("jalvalia-sunmi-qr-policy", Context.MODE_PRIVATE).getInt("original-qr", -1));
    service.read("https://example.invalid/x", "QR_CODE");
    assertTrue(lastScript().contains("\"format\":\"QR_CODE\""));
    key(KeyEvent.ACTION_UP);
    lastScript();
    assertEquals(0, service.qrSetting);
    assertFalse(activity.getSharedPreferences("jalvalia-sunmi-qr-policy", Context.MODE_PRIVATE).contains("original-qr"));
    // A setting that does not take is reported and the scan is not started.
    service.qrFixed = true;
    service.commands.clear();
    key(KeyEvent.ACTION_DOWN);
    assertEquals(status(true, true, "无法核实本机二维码设置，请重新按扫码键"), lastScript());
    assertFalse(service.scanning);
    assertFalse(service.commands.contains(ON));
  }

  @Test public void scannerFollowsTheActivityLifecycle() throws Exception {
    ScannerServiceStandIn service = install(new ScannerServiceStandIn(121, 0));
    // A key pressed while the service is still connecting.
    page.setSunmiScanOptions(true, false);
    // A press straight after the option call, before the looper has run the connection, gets a
    // not-ready status that is read without idling; idling then delivers the ready status.
    key(KeyEvent.ACTION_DOWN);
    assertEquals(status(true, false, "商米扫码服务尚未就绪，请稍后重试"), shadowOf(activity.webView).getLastEvaluatedJavascript());
    assertEquals(status(true, false, null), lastScript());
    key(KeyEvent.ACTION_UP);
    service.commands.clear();
    // Pausing sends "3" and OFF and unbinds, leaving exactly one unbound connection on record.
    controller.pause();
    assertEquals(Arrays.asList("3", OFF), service.commands);
    assertEquals(1, shadowOf(activity.getApplication()).getUnboundServiceConnections().size());
    // While paused the key goes to the page as usual.
    assertFalse(activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_UNKNOWN, 0, 0, 0, 388)));
    // Resuming binds again, seen as a new "4" once the looper runs, and modelKnown is true again.
    controller.resume();
    lastScript();
    assertEquals(Arrays.asList("3", OFF, "4"), service.commands);
    assertTrue(activity.sunmiScanner.modelKnown);
    // A new page start stops it until the page asks again.
    service.commands.clear();
    // Calling onPageStarted with the local URL clears ready and sends the stop commands, so the
    // page has to call the option method again.
    shadowOf(activity.webView).getWebViewClient().onPageStarted(activity.webView, activity.localServer.localUrl(), null);
    assertFalse(activity.sunmiScanner.ready);
    assertEquals(Arrays.asList("3", OFF), service.commands);
    // After destroy the activity holds no scanner object at all.
    controller.pause().stop().destroy();
    assertNull(activity.sunmiScanner);
  }
}
