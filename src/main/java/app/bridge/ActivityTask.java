/*
 * Runs one of two jobs chosen by mode. Mode 0 evaluates the payload as JavaScript in the
 * activity's WebView. Any other mode fetches the latest release, sends it as the response to the
 * payload, and posts a MainTask with mode 6 to the UI thread; if that fails, it dispatches an
 * error response built from the payload instead.
 */
package app.bridge;

import android.webkit.WebView;

import com.jalvalia.mobile.MainActivity;

import java.util.concurrent.atomic.AtomicBoolean;

public final class ActivityTask implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public final String payload;

    public ActivityTask(MainActivity activity, String payload, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                // The script is skipped once the activity is not alive or has no WebView, and the
                // null callback discards its result.
                if (activity.isActivityAlive()) {
                    WebView webView = activity.webView;
                    if (webView != null) {
                        webView.evaluateJavascript(payload, null);
                    }
                }
                return;
            }
            default: {
                AtomicBoolean guard = activity.checkGuard;
                try {
                    activity.sendReleaseResponse(payload, MainActivity.fetchLatestRelease());
                    activity.runOnUiThread(new MainTask(activity, 6));
                } catch (Exception e) {
                    try {
                        // An exception while building or dispatching the error response is
                        // swallowed, so the finally block still clears the guard on every path.
                        activity.dispatchReleaseMetadata(BackupSupport.buildErrorResponse(payload, "版本服务暂时不可用，请稍后重试"));
                    } catch (Exception ignored) {
                    }
                } finally {
                    guard.set(false);
                }
                return;
            }
        }
    }
}
