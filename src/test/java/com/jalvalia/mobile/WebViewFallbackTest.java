/*
 * Starts the main activity under Robolectric's stock WebView shadow, where no support-library glue
 * is found, and checks that the app still comes up. Both WebView features report unsupported, and
 * setup still binds the page directly and installs its clients. Asking anyway for the message
 * channel or for the separate staff WebView throws each path's own exception type with its exact
 * text.
 */
package com.jalvalia.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import app.boundary.FeatureFlags;
import app.bridge.BackupSupport;
import app.bridge.LocalWebViewClient;
import app.webmessage.WebViewCompat;
import java.util.Collections;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Under Robolectric the WebView offers no support-library glue, so every WebView feature is off. */
@RunWith(RobolectricTestRunner.class)
public class WebViewFallbackTest {
    @Test
    public void withoutGlueFeaturesAnswerFalseAndTheChannelsAreSkipped() throws Exception {
        // Every later check reads this one activity, so they rely on configureWebView having
        // finished by the time start returns.
        MainActivity activity = BehindReleaseCheck.start();
        assertFalse(FeatureFlags.isFeatureSupported("WEB_MESSAGE_LISTENER"));
        assertFalse(FeatureFlags.isFeatureSupported("MULTI_PROFILE"));
        // configureWebView ran to its end: the printer bridge exists, the page is bound without a
        // channel, and the clients are set.
        assertTrue(activity.labelPrinterBridge != null);
        // assertSame requires the binding's page to be this very WebView object, not merely an
        // equal one.
        assertSame(activity.webView, activity.deviceBinding.page);
        assertTrue(shadowOf(activity.webView).getWebViewClient() instanceof LocalWebViewClient);

        // Asked anyway, the channel and the staff WebView are refused with the code's own errors.
        UnsupportedOperationException refused = assertThrows(UnsupportedOperationException.class,
                () -> WebViewCompat.addMessageListener(activity.webView, "JalvaliaNative",
                        Collections.singleton("http://127.0.0.1:1"), (v, d, o, m, r) -> {}));
        // The text is compared word for word, so any change to the refusal message in
        // WebViewCompat fails this test.
        assertEquals("This method is not supported by the current version of the framework and the current WebView APK", refused.getMessage());
        // The second argument is passed as null; the refusal must come before anything uses it.
        SecurityException staff = assertThrows(SecurityException.class, () -> BackupSupport.createEmployeeWebView(activity, null));
        // The staff path refuses with a SecurityException rather than the unsupported-operation
        // error, and its user-facing text must match exactly.
        assertEquals("此 WebView 不支持独立店内人员入口，请更新 Android System WebView。原资料已保留。", staff.getMessage());
    }
}
