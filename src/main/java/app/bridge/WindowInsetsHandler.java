/*
 * Applies the system window insets to the WebView as margins and to the status bar spacer as its
 * height, and on API 30 and above records IME visibility in activity.keyboardVisible. The insets
 * are returned unchanged.
 */
package app.bridge;

import android.os.Build;
import android.view.View;
import android.view.WindowInsets;
import android.widget.FrameLayout;

import com.jalvalia.mobile.MainActivity;

public final class WindowInsetsHandler implements View.OnApplyWindowInsetsListener {
    public final MainActivity activity;
    public WindowInsetsHandler(MainActivity activity) {
        this.activity = activity;
    }
    @Override public WindowInsets onApplyWindowInsets(View ignored, WindowInsets windowInsets) {
        // On API 30 and above, IME visibility is also recorded in keyboardVisible.
        if (Build.VERSION.SDK_INT >= 30) {
            activity.keyboardVisible = windowInsets.isVisible(WindowInsets.Type.ime());
        }
        int left = windowInsets.getSystemWindowInsetLeft();
        int top = windowInsets.getSystemWindowInsetTop();
        int right = windowInsets.getSystemWindowInsetRight();
        int bottom = windowInsets.getSystemWindowInsetBottom();
        FrameLayout.LayoutParams webParams =
                (FrameLayout.LayoutParams) activity.webView.getLayoutParams();
        // Layout params are reset only when a margin differs, so repeated inset dispatches do not
        // request a new layout each time.
        if (webParams.leftMargin != left || webParams.topMargin != top
                || webParams.rightMargin != right || webParams.bottomMargin != bottom) {
            webParams.setMargins(left, top, right, bottom);
            activity.webView.setLayoutParams(webParams);
        }
        FrameLayout.LayoutParams spacerParams =
                (FrameLayout.LayoutParams) activity.statusBarSpacer.getLayoutParams();
        // The spacer's height follows the top inset, so a top inset of 84 px makes the spacer 84
        // px tall.
        if (spacerParams.height != top) {
            spacerParams.height = top;
            activity.statusBarSpacer.setLayoutParams(spacerParams);
        }
        return windowInsets;
    }
}
