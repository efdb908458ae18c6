/*
 * Robolectric tests that call JsBridge getters and setters directly and check the returned JSON or
 * the effects on WebView settings, shared preferences and the input method. Each test gets its own
 * bridge from ProductBackupJobsTest.bridge, and json parses the returned strings. The network test
 * reshapes the shadow ConnectivityManager step by step, so its assertions depend on that order.
 */
package app.bridge;

import static app.bridge.ProductBackupJobsTest.bridge;
import static app.bridge.ProductBackupJobsTest.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ValueCallback;
import com.jalvalia.mobile.MainActivity;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowConnectivityManager;

/** Network, device and app information, text zoom and the price keyboard. */
@RunWith(RobolectricTestRunner.class)
public class DeviceInfoJobsTest {
    @Test
    public void networkInfoPrefersWifiThenTheActiveNetwork() throws Exception {
        JsBridge js = bridge();
        ConnectivityManager manager = (ConnectivityManager) js.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        ShadowConnectivityManager connectivity = shadowOf(manager);
        // The default shadow has Wi-Fi and cellular networks with cellular active: transport names
        // Wi-Fi while it exists, and active_transport still names the active network.
        JSONObject wifi = json(js.getNetworkInfo());
        assertEquals("wifi", wifi.getString("transport"));
        assertEquals("cellular", wifi.getString("active_transport"));
        // Removing every Wi-Fi network makes transport fall back to the active cellular network.
        for (Network network : manager.getAllNetworks()) {
            if (manager.getNetworkCapabilities(network).hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) connectivity.removeNetwork(network);
        }
        assertEquals("cellular", json(js.getNetworkInfo()).getString("transport"));
        // With no networks and the default network inactive, every field reads offline or false,
        // in this exact key order.
        connectivity.clearAllNetworks();
        connectivity.setDefaultNetworkActive(false);
        assertEquals("{\"transport\":\"offline\",\"internet\":false,\"internet_validated\":false,"
                + "\"active_transport\":\"offline\",\"active_internet_validated\":false}", js.getNetworkInfo());
    }

    @Test
    public void deviceAndAppInformation() throws Exception {
        JsBridge js = bridge();
        JSONObject motion = json(js.getMotionProfile());
        // The shadow device lands in the lite tier, and cpu_cores mirrors the JVM's processor
        // count.
        assertEquals("lite", motion.getString("tier"));
        assertEquals(Runtime.getRuntime().availableProcessors(), motion.getInt("cpu_cores"));
        assertTrue(motion.has("total_memory_bytes") && motion.has("low_ram"));
        assertEquals("1.32.48", json(js.getDeviceInfo()).getString("app_version"));
        JSONObject camera = json(js.getCameraDiagnostics());
        // permission reflects the camera permission held at call time, and webview_version reads
        // unknown under the test runtime.
        assertFalse(camera.getBoolean("permission"));
        assertEquals("unknown", camera.getString("webview_version"));
        shadowOf(js.activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        assertTrue(json(js.getCameraDiagnostics()).getBoolean("permission"));
        assertEquals("{\"platform\":\"android\",\"version_name\":\"1.32.48\",\"version_code\":1032048,"
                + "\"released_at\":\"2026-12-02 13:10 -03:00\"}", js.getVersionInfo());
        // The local server's base (its rule is LocalUiServerTest's); none stored gives the default.
        assertEquals("https://backend.example", js.getServerBase());
    }

    @Test
    public void textZoomIsStoredAppliedAndReadBack() throws Exception {
        JsBridge js = bridge();
        // The system zoom reads 100 at the default font scale, and an app zoom of 0 means none
        // stored.
        assertEquals(100, js.getSystemTextZoom());
        assertEquals(0, js.getAppTextZoom());
        // 145 is stored, applied to the WebView settings, and sets the large-text class on the
        // page's root element.
        js.setAppTextZoom(145);
        assertEquals(145, js.getAppTextZoom());
        assertEquals(145, js.activity.webView.getSettings().getTextZoom());
        assertEquals("document.documentElement.classList.toggle('android-large-system-text',true);",
                shadowOf(js.activity.webView).getLastEvaluatedJavascript());
        // 0 follows the system font scale again.
        js.setAppTextZoom(0);
        // Back at 0, the settings return to 100 and the class toggle is sent with false.
        assertEquals(100, js.activity.webView.getSettings().getTextZoom());
        assertTrue(shadowOf(js.activity.webView).getLastEvaluatedJavascript().endsWith("false);"));
        // A percent off the list is dropped; a larger stored preset reads back capped.
        js.setAppTextZoom(50);
        assertEquals(0, js.getAppTextZoom());
        // 160 is written straight into the display preferences, bypassing setAppTextZoom's list
        // check, and reads back as 130.
        js.activity.getSharedPreferences("jalvalia-display", Context.MODE_PRIVATE).edit().putInt("text_zoom", 160).commit();
        assertEquals(130, js.getAppTextZoom());
    }

    @Test
    public void thePriceKeyboardOpensOnlyForTheFocusedEditorField() throws Exception {
        JsBridge js = bridge();
        MainActivity activity = js.activity;
        // The result follows activity.keyboardVisible.
        assertFalse(js.isProductKeyboardVisible());
        activity.keyboardVisible = true;
        assertTrue(js.isProductKeyboardVisible());

        // Window focus is given through the view root so the later steps run with the WebView
        // holding window focus.
        activity.getWindow().getDecorView().getViewRootImpl().windowFocusChanged(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.webView.hasWindowFocus());
        String before = shadowOf(activity.webView).getLastEvaluatedJavascript();
        // An empty field name evaluates no script.
        js.showProductPriceKeyboard("");
        assertEquals(before, shadowOf(activity.webView).getLastEvaluatedJavascript());
        // The field name is embedded, quoted, in a script matching an element by name or id; its
        // boolean answer comes back through the evaluation callback.
        js.showProductPriceKeyboard("retail_price");
        String script = shadowOf(activity.webView).getLastEvaluatedJavascript();
        assertTrue(script, script.contains("(a.name===\"retail_price\"||a.id===\"retail_price\")"));
        @SuppressWarnings("unchecked")
        ValueCallback<String> callback = (ValueCallback<String>) shadowOf(activity.webView).getLastEvaluatedJavascriptCallback();
        InputMethodManager input = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // An answer of false leaves the soft keyboard hidden.
        callback.onReceiveValue("false");
        assertFalse(shadowOf(input).isSoftInputVisible());
        // A page that navigated meanwhile drops the answer.
        activity.pageGeneration += 1;
        callback.onReceiveValue("true");
        assertFalse(shadowOf(input).isSoftInputVisible());
        // With the generation restored, the same callback's true opens the keyboard, so the check
        // compares against the generation captured when the script was sent.
        activity.pageGeneration -= 1;
        callback.onReceiveValue("true");
        assertTrue(shadowOf(input).isSoftInputVisible());
    }
}
