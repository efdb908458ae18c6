/*
 * Drives an activity from BehindReleaseCheck.start(), which, unlike a plain start, has a WebView.
 * Window insets dispatched on rootLayout become the WebView's margins, the status-bar spacer's
 * height and the keyboardVisible flag, and the page-facing JsBridge reports that flag back.
 * PaymentEntryBridge.updateState, called as the page would call it, switches SelectionWebView's
 * selection menu on and off, but only once the WebViewClient has finished a page from the local
 * server.
 */
package com.jalvalia.mobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Insets;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.WindowInsets;
import android.widget.FrameLayout;
import app.bridge.PaymentEntryBridge;
import app.bridge.SelectionWebView;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShellScreenTest {
    /**
     * Runs every task queued on the main looper, such as those the bridges post, so that the
     * asserts after it see their effect.
     */
    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    @Test
    public void edgeToEdgeInsetsAndKeyboardVisibility() throws Exception {
        MainActivity activity = BehindReleaseCheck.start();
        // With decorFitsSystemWindows off, content lays out under the system bars, so the activity
        // must pad itself from the insets checked below.
        assertFalse(activity.getWindow().decorFitsSystemWindows());

        // Typing case: a 48 px status bar at the top, a 24 px navigation bar at the bottom and a
        // visible keyboard 300 px tall.
        WindowInsets typing = new WindowInsets.Builder()
            .setInsets(WindowInsets.Type.systemBars(), Insets.of(0, 48, 0, 24))
            .setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, 300))
            .setVisible(WindowInsets.Type.ime(), true).build();
        activity.rootLayout.dispatchApplyWindowInsets(typing);
        assertTrue(activity.keyboardVisible);
        FrameLayout.LayoutParams web = (FrameLayout.LayoutParams) activity.webView.getLayoutParams();
        assertEquals(48, web.topMargin);
        // Compared with the legacy system-window bottom of the same insets rather than with 24 or
        // 300, so the test follows whatever bottom value the platform reports there.
        assertEquals(typing.getSystemWindowInsetBottom(), web.bottomMargin);
        assertEquals(48, activity.statusBarSpacer.getLayoutParams().height);
        assertTrue(((app.bridge.JsBridge) shadowOf(activity.webView).getJavascriptInterface("JalvaliaAndroid"))
            .isProductKeyboardVisible());

        // Keyboard gone: only a 30 px status bar, so the spacer shrinks to 30 and the bottom
        // margin goes back to 0.
        WindowInsets closed = new WindowInsets.Builder()
            .setInsets(WindowInsets.Type.systemBars(), Insets.of(0, 30, 0, 0)).build();
        activity.rootLayout.dispatchApplyWindowInsets(closed);
        assertFalse(activity.keyboardVisible);
        assertEquals(30, activity.statusBarSpacer.getLayoutParams().height);
        assertEquals(0, ((FrameLayout.LayoutParams) activity.webView.getLayoutParams()).bottomMargin);

        // A layout pass with the keyboard gone reports it closed; without a layout it is closed too.
        activity.keyboardVisible = true;
        activity.rootLayout.getViewTreeObserver().dispatchOnGlobalLayout();
        assertFalse(activity.keyboardVisible);
        activity.keyboardVisible = true;
        // The layout listener fires on the old tree after rootLayout is cleared; it must still
        // clear the flag instead of throwing on the null field.
        FrameLayout root = activity.rootLayout;
        activity.rootLayout = null;
        root.getViewTreeObserver().dispatchOnGlobalLayout();
        assertFalse(activity.keyboardVisible);
    }

    /** A selection callback as WebView's own: two menu items, records what reaches it. */
    static final class PageSelection implements ActionMode.Callback {
        /**
         * Keeps the menu the callback filled so item visibility can be checked, and counts the
         * clicks that got through.
         */
        int clicks; boolean destroyed; Menu menu;
        @Override public boolean onCreateActionMode(ActionMode mode, Menu m) {
            menu = m; m.add("复制"); m.add("粘贴"); return true;
        }
        @Override public boolean onPrepareActionMode(ActionMode mode, Menu m) { return false; }
        @Override public boolean onActionItemClicked(ActionMode mode, MenuItem item) { clicks++; return true; }
        @Override public void onDestroyActionMode(ActionMode mode) { destroyed = true; }
    }

    /**
     * Sends one single-pointer event at (10, 10) with equal down and event times, then recycles it
     * into the MotionEvent pool.
     */
    static void touch(SelectionWebView view, int action) {
        MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 10, 10, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void paymentEntryHidesTheSelectionMenuUntilReleasedAfterALongPress() throws Exception {
        MainActivity activity = BehindReleaseCheck.start();
        SelectionWebView view = activity.webView;
        // Going by the steps below, updateState's first flag says payment entry is open and its
        // second says the page lets the menu show.
        PaymentEntryBridge entry = (PaymentEntryBridge) shadowOf(view).getJavascriptInterface("JalvaliaPaymentEntry");
        // While a page that is not the local server's loads, the view ignores the page.
        shadowOf(view).getWebViewClient().onPageStarted(view, "https://pos-vendor.example/", null);
        entry.updateState(true, false);
        assertFalse(view.actionModeActive);
        // Once the finished page is the local server's URL, the same call takes effect after the
        // looper runs.
        shadowOf(view).getWebViewClient().onPageFinished(view, activity.localServer.localUrl());
        entry.updateState(true, false);
        idle();
        assertTrue(view.actionModeActive);

        PageSelection selection = new PageSelection();
        // The view keeps the mode it starts and, while the menu is held back, hides the items the
        // callback added.
        ActionMode mode = view.startActionMode(selection, ActionMode.TYPE_FLOATING);
        assertNotNull(mode);
        assertEquals(mode, view.actionMode);
        MenuItem copy = selection.menu.getItem(0);
        assertFalse(copy.isVisible());
        // A click that reaches a hidden menu is swallowed.
        mode.getMenu().performIdentifierAction(copy.getItemId(), 0);
        assertEquals(0, selection.clicks);

        // The page releases the menu; a long press then shows WebView's own items.
        entry.updateState(true, true);
        touch(view, MotionEvent.ACTION_DOWN);
        // Moves the looper clock 50 ms past the long-press timeout so the view's long-press
        // handler runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 50));
        assertTrue(view.longPressFired);
        assertTrue(copy.isVisible());
        mode.getMenu().performIdentifierAction(copy.getItemId(), 0);
        assertEquals(1, selection.clicks);
        touch(view, MotionEvent.ACTION_UP);
        // Lifting the finger sets suppressMenu again even though the page still allows the menu.
        assertTrue(view.suppressMenu);

        // The page leaves payment entry: the mode is finished.
        entry.updateState(false, false);
        idle();
        // Finishing the mode reaches the callback's onDestroyActionMode and clears the view's
        // stored mode.
        assertNull(view.actionMode);
        assertTrue(selection.destroyed);

        // On a page not served locally the page cannot activate anything.
        shadowOf(view).getWebViewClient().onPageFinished(view, "https://pos-vendor.example/");
        entry.updateState(true, true);
        assertFalse(view.actionModeActive);
        assertFalse(view.canShowMenu);
    }
}
