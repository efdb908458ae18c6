/*
 * Receives the string result of a JavaScript evaluation and, only when it is "true", focuses the
 * activity's web view and asks for the soft keyboard. The generation captured at creation must
 * still equal the activity's page generation, so a result from an earlier page is dropped.
 */
package app.bridge;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ValueCallback;

public final class FocusInputCallback implements ValueCallback {
    public final JsBridge owner;
    public final long generation;

    public FocusInputCallback(JsBridge owner, long generation) {
        this.owner = owner;
        this.generation = generation;
    }

    @Override
    public final void onReceiveValue(Object obj) {
        var str = (String) obj;

        if ("true".equals(str)) {
            // Also dropped while the page is not ready, in staff mode, paused or no longer alive.
            if (generation != owner.activity.pageGeneration || !owner.activity.pageReady || owner.activity.staffMode || !owner.activity.resumed || !owner.activity.isActivityAlive()) {
                return;
            }

            if (owner.activity.webView != null) {

                // The web view is focused before showSoftInput so the keyboard attaches to it.
                if (owner.activity.webView.hasWindowFocus()) {
                    var inputMethodManager = (InputMethodManager) owner.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    owner.activity.webView.requestFocus();
                    // getSystemService can return null, in which case only focus is requested.
                    if (inputMethodManager != null) {
                        inputMethodManager.showSoftInput(owner.activity.webView, InputMethodManager.SHOW_IMPLICIT);
                    }
                }
            }
        }
    }
}
