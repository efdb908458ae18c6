/*
 * Runs on every global layout pass to decide whether the on-screen keyboard is open and stores the
 * answer in activity.keyboardVisible. On API 30 and above it reads IME visibility from the root
 * window insets. Otherwise, or when those insets are null, it measures how much of the root view
 * the visible display frame leaves uncovered.
 */
package app.bridge;

import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;

import com.jalvalia.mobile.MainActivity;

public final class KeyboardVisibilityListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final MainActivity activity;
    public KeyboardVisibilityListener(MainActivity activity) {
        this.activity = activity;
    }
    @Override public void onGlobalLayout() {
        View content = activity.rootLayout;
        boolean open = false;
        if (content != null) {
            WindowInsets insets;
            if (Build.VERSION.SDK_INT >= 30 && (insets = content.getRootWindowInsets()) != null) {
                open = insets.isVisible(WindowInsets.Type.ime());
            } else {
                // Without IME insets, a visible frame cut short by more than 120dp or 15% counts as an open keyboard
                Rect visible = new Rect();
                content.getWindowVisibleDisplayFrame(visible);
                View root = content.getRootView();
                int[] location = new int[2];
                root.getLocationOnScreen(location);
                int rootHeight = root.getHeight();
                // cover is the visible frame's bottom measured from the root's top on screen; with
                // rootHeight 2400, cover 1500 and density 2.75, the gap of 900 exceeds max(330,
                // 360), so open is true.
                int cover = visible.bottom - location[1];
                float density = content.getResources().getDisplayMetrics().density;
                open = rootHeight > 0 && cover > 0
                        && rootHeight - cover > Math.max(120f * density, rootHeight * 0.15f);
            }
        }
        // The keyboard result is stored in keyboardVisible, the same field WindowInsetsHandler
        // writes.
        activity.keyboardVisible = open;
    }
}
