/*
 * Runs a text zoom change against the activity's WebView. It does nothing if the activity is no
 * longer alive, the WebView is null, or its current page fails MainActivity.isAllowedOrigin.
 * Otherwise it saves the zoom in private preferences and applies it.
 */
package app.bridge;

import android.content.SharedPreferences;
import android.net.Uri;
import android.webkit.WebView;

import com.jalvalia.mobile.MainActivity;

public final class TextZoomTask implements Runnable {
    public final JsBridge owner;
    public final int zoom;

    public TextZoomTask(JsBridge owner, int zoom) {
        this.owner = owner;
        this.zoom = zoom;
    }

    @Override
    public void run() {
        MainActivity activity = owner.activity;
        if (!activity.isActivityAlive()) return;
        WebView webView = activity.webView;
        if (webView == null
            || !MainActivity.isAllowedOrigin(Uri.parse(
                webView.getUrl() == null ? "" : activity.webView.getUrl()))) return;
        SharedPreferences.Editor editor = activity.getSharedPreferences("jalvalia-display", MainActivity.MODE_PRIVATE).edit();
        editor.putInt("text_zoom", zoom).apply();
        // A zoom of 0 means following the activity's font scale percentage instead of a fixed
        // value.
        activity.webView.getSettings().setTextZoom(zoom == 0 ? activity.getFontScalePercent() : zoom);
        MainActivity.applyLargeTextClass(activity, activity.webView);
    }
}
