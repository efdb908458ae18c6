/*
 * Forwards the system back gesture, delivered through OnBackInvokedCallback, to the activity's
 * handleBackPress.
 */
package app.bridge;

import android.window.OnBackInvokedCallback;

import com.jalvalia.mobile.MainActivity;

public final class BackInvokedHandler implements OnBackInvokedCallback {
    public final MainActivity activity;

    public BackInvokedHandler(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onBackInvoked() {
        activity.handleBackPress();
    }
}
