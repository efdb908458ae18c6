/*
 * Receives a string result and shows the stored toast when that result is not "true", but only
 * while the activity is alive and still shows the same WebView.
 */
package app.bridge;

import android.webkit.ValueCallback;
import android.widget.Toast;

import com.jalvalia.mobile.MainActivity;

public final class ToastCallback implements ValueCallback {
    public final MainActivity activity;
    public final SelectionWebView webView;
    public final String message;
    public final int duration;

    public ToastCallback(MainActivity activity, SelectionWebView webView, String message, int duration) {
        this.activity = activity;
        this.webView = webView;
        this.message = message;
        this.duration = duration;
    }

    @Override
    public final void onReceiveValue(Object value) {
        String result = (String) value;
        MainActivity activity = this.activity;
        activity.getClass();
        // A null result also counts as not "true", and the identity check skips results that
        // arrive after the WebView was replaced.
        if (!"true".equals(result) && activity.isActivityAlive() && activity.webView == webView) {
            Toast.makeText(activity, this.message, duration).show();
        }
    }
}
