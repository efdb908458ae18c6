package app.bridge;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ValueCallback;

/**
 * Handles a JavaScript evaluation result. Only the exact string "true" can bring up the keyboard;
 * any other result does nothing.
 */
public final class FocusInputCallback implements ValueCallback {
    public final JsBridge owner;
    public final long generation;

    public FocusInputCallback(JsBridge activityHolder, long generation) {
        this.owner = activityHolder;
        this.generation = generation;
    }

    @Override
    public final void onReceiveValue(Object obj) {
        var activityHolder2 = owner;
        long generation = this.generation;
        var str = (String) obj;

        if ("true".equals(str)) {
            // Ignores results from an older generation, or when the page is not ready, is in staff
            // mode, is paused or is no longer alive.
            if (generation != activityHolder2.activity.pageGeneration || !activityHolder2.activity.pageReady || activityHolder2.activity.staffMode || !activityHolder2.activity.resumed || !activityHolder2.activity.isActivityAlive()) {
                return;
            }

            if (activityHolder2.activity.webView != null) {

                // Focus and the keyboard are requested only while the WebView holds window focus.
                if (activityHolder2.activity.webView.hasWindowFocus()) {
                    var inputMethodManager = (InputMethodManager) activityHolder2.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    activityHolder2.activity.webView.requestFocus();
                    if (inputMethodManager != null) {
                        // A flag of 1 is SHOW_IMPLICIT.
                        inputMethodManager.showSoftInput(activityHolder2.activity.webView, 1);
                    }
                }
            }
        }
    }
}
