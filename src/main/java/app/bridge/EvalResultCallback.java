/*
 * Handles the page's answer to a back-press query, but only while the activity is alive, has a
 * WebView, and still shows the URL the query was sent for. A result for a page the user has since
 * left is therefore ignored. A "true" answer means the page handled back itself. Otherwise a login
 * page, or a page with no history, goes to handleBackPressWindow, and any other page navigates
 * back.
 */
package app.bridge;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.jalvalia.mobile.MainActivity;

public final class EvalResultCallback implements ValueCallback<String> {
    public final MainActivity activity;
    public final String expectedUrl;

    public EvalResultCallback(MainActivity activity, String expectedUrl) {
        this.activity = activity;
        this.expectedUrl = expectedUrl;
    }

    @Override
    public final void onReceiveValue(String pageHandledBack) {
        // The flag is cleared before any check, so it is reset even when the result is ignored.
        activity.backCheckPending = false;
        if (activity.isActivityAlive()) {
            WebView webView = activity.webView;
            if (webView != null) {
                if (expectedUrl != null && expectedUrl.equals(webView.getUrl())) {
                    // evaluateJavascript passes back a JSON-encoded result, so a JavaScript true
                    // arrives as the string "true".
                    if ("true".equals(pageHandledBack)) {
                        activity.lastBackTime = 0L;
                        return;
                    }
                    // On a login URL, handleBackPressWindow is used even if the WebView has
                    // history, so back never returns to pages behind the login screen.
                    if (MainActivity.isLoginUrl(activity.webView.getUrl())) {
                        activity.handleBackPressWindow();
                        return;
                    }
                    if (activity.webView.canGoBack()) {
                        activity.lastBackTime = 0L;
                        activity.webView.goBack();
                        return;
                    }
                    activity.handleBackPressWindow();
                }
            }
        }
    }
}
