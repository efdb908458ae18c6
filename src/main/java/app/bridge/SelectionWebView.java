/*
 * A WebView that decides from touch gestures whether its text-selection action menu may show.
 * startActionMode wraps callers' callbacks in ActionModeCallbackWrapper, passing two
 * ConditionCheck suppliers, and keeps the resulting mode. onTouchEvent records the down time and
 * position and arms a long-press timer, cancels it on a move past the touch slop, and on up or
 * cancel uses isMenuReady to decide whether to hide the menu. updateState is the outside entry
 * point: it changes actionModeActive and canShowMenu and posts follow-up work to the view. The
 * flags are volatile so writes on one thread are seen on others.
 */
package app.bridge;

import android.os.SystemClock;
import android.view.ActionMode;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.webkit.WebView;

import com.jalvalia.mobile.MainActivity;

public final class SelectionWebView extends WebView {
    public static final int INITIAL_STATE = 0;
    public volatile boolean actionModeActive;
    public volatile ActionMode actionMode;
    public volatile boolean canShowMenu;
    public volatile boolean enabled;
    public volatile boolean hideRequested;
    public volatile boolean longPressFired;
    public volatile boolean longPressPending;
    public volatile boolean suppressMenu;
    public float downX;
    public float downY;
    public long downTime;
    public boolean touchFlag;
    public boolean paymentEntryAdded;
    /**
     * A single instance is posted on each down, so removeCallbacks can always cancel the pending
     * one.
     */
    public final ActionModeRefresher longPressRunnable = new ActionModeRefresher(this, 0);

    // Recomputes the selection state and refreshes or dismisses the current action mode when it changes.
    public static void updateState(SelectionWebView selectionWebView, boolean active, boolean canShowMenu) {
        // A disabled view forces both flags false, whatever the caller passes.
        boolean nowActive = selectionWebView.enabled && active;
        boolean nowShowMenu = nowActive && canShowMenu;
        // Does nothing unless one of the two flags actually changes.
        if (selectionWebView.actionModeActive != nowActive || selectionWebView.canShowMenu != nowShowMenu) {
            selectionWebView.actionModeActive = nowActive;
            selectionWebView.canShowMenu = nowShowMenu;
            if (selectionWebView.actionModeActive && !selectionWebView.canShowMenu) {
                selectionWebView.suppressMenu = false;
            }
            // While a mode is active or a hide was requested, a refresher is posted. Otherwise the
            // stored mode is detached and handed to a posted CleanupRunnable.
            if (selectionWebView.actionModeActive || selectionWebView.hideRequested) {
                selectionWebView.post(new ActionModeRefresher(selectionWebView, 1));
                return;
            }
            selectionWebView.suppressMenu = false;
            ActionMode actionMode = selectionWebView.actionMode;
            selectionWebView.actionMode = null;
            if (actionMode != null) {
                selectionWebView.post(new CleanupRunnable(actionMode, 4));
            }
        }
    }

    @Override
    public final ActionMode startActionMode(ActionMode.Callback callback) {
        ConditionCheck menuHeld = new ConditionCheck(this, 0);
        ConditionCheck menuReady = new ConditionCheck(this, 1);
        // A null callback or one that is already wrapped passes through unchanged, so callbacks
        // are never wrapped twice.
        if (callback != null && !(callback instanceof ActionModeCallbackWrapper)) {
            callback = new ActionModeCallbackWrapper(callback, menuHeld, menuReady);
        }
        ActionMode actionMode = super.startActionMode(callback);
        // Only a non-null result replaces the stored mode, so a failed start keeps the previous
        // one.
        if (actionMode != null) {
            this.actionMode = actionMode;
        }
        return actionMode;
    }

    @Override
    public final ActionMode startActionMode(ActionMode.Callback callback, int type) {
        ConditionCheck menuHeld = new ConditionCheck(this, 0);
        ConditionCheck menuReady = new ConditionCheck(this, 1);
        if (callback != null && !(callback instanceof ActionModeCallbackWrapper)) {
            callback = new ActionModeCallbackWrapper(callback, menuHeld, menuReady);
        }
        ActionMode actionMode = super.startActionMode(callback, type);
        if (actionMode != null) {
            this.actionMode = actionMode;
        }
        return actionMode;
    }

    public SelectionWebView(MainActivity mainActivity) {
        super(mainActivity);
    }

    @Override
    public final void destroy() {
        // Clearing enabled first means any later updateState computes an inactive state.
        enabled = false;
        resetState();
        super.destroy();
    }

    public final boolean isLongPressDetected() {
        // A long press counts if the timer already fired, or if one is pending and the timeout has
        // passed since down. This catches an up that arrives before the posted runnable runs.
        // Example: with a 400 ms timeout, a down at 1000 and a check at 1420 gives 420 ≥ 400, so
        // it counts.
        return this.longPressFired
                || (this.longPressPending
                && SystemClock.uptimeMillis() - this.downTime
                >= ViewConfiguration.getLongPressTimeout());
    }

    public final boolean isMenuReady() {
        // The menu is ready only when enabled and allowed to show, and either already suppressed
        // or after a long press.
        return this.enabled && this.canShowMenu && (this.suppressMenu || isLongPressDetected());
    }

    public final void hideMenu() {
        this.suppressMenu = true;
        ActionMode activeMenu = this.actionMode;
        if (activeMenu != null) {
            try {
                // invalidate makes the framework call the callback's onPrepareActionMode again. An
                // IllegalStateException from a mode that is no longer usable is ignored.
                activeMenu.invalidate();
            } catch (IllegalStateException ignored) {
            }
        }
        // The field is read again after invalidate, and hide is applied only to floating menus.
        ActionMode currentMenu = this.actionMode;
        if (currentMenu != null && currentMenu.getType() == ActionMode.TYPE_FLOATING) {
            currentMenu.hide(0);
        }
    }

    public final void resetState() {
        removeCallbacks(this.longPressRunnable);
        this.actionModeActive = false;
        this.canShowMenu = false;
        this.hideRequested = false;
        this.suppressMenu = false;
        this.longPressPending = false;
        this.longPressFired = false;
        ActionMode actionMode = this.actionMode;
        this.actionMode = null;
        if (actionMode != null) {
            post(new CleanupRunnable(actionMode, 4));
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        int actionMasked = motionEvent.getActionMasked();
        if (actionMasked == MotionEvent.ACTION_DOWN) {
            // Each new touch clears suppression. If the menu had been suppressed, the mode is
            // invalidated so it gets prepared again.
            boolean wasSuppressed = this.suppressMenu;
            this.suppressMenu = false;
            this.longPressPending = true;
            this.longPressFired = false;
            this.downTime = SystemClock.uptimeMillis();
            this.downX = motionEvent.getX();
            this.downY = motionEvent.getY();
            removeCallbacks(this.longPressRunnable);
            postDelayed(this.longPressRunnable, ViewConfiguration.getLongPressTimeout());
            if (wasSuppressed) {
                ActionMode activeMenu = this.actionMode;
                if (activeMenu != null) {
                    try {
                        activeMenu.invalidate();
                    } catch (IllegalStateException ignored) {
                    }
                }
            }
        } else if (actionMasked == MotionEvent.ACTION_MOVE && !this.suppressMenu) {
            // Moving past the touch slop on either axis cancels the pending long press. This check
            // is skipped while the menu is suppressed.
            float scaledTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
            if (Math.abs(motionEvent.getX() - this.downX) > scaledTouchSlop
                    || Math.abs(motionEvent.getY() - this.downY) > scaledTouchSlop) {
                this.longPressPending = false;
                removeCallbacks(this.longPressRunnable);
            }
        } else if (actionMasked == MotionEvent.ACTION_UP) {
            removeCallbacks(this.longPressRunnable);
            // The long-press result is latched before pending is cleared, so isMenuReady can still
            // see it.
            this.longPressFired = isLongPressDetected();
            this.longPressPending = false;
            if (isMenuReady()) {
                hideMenu();
            }
        } else if (actionMasked == MotionEvent.ACTION_CANCEL) {
            removeCallbacks(this.longPressRunnable);
            // On cancel, a long press counts only while a mode exists. suppressMenu is set to the
            // same result, so a long press leads to hideMenu when the menu is allowed to show.
            this.longPressFired = this.actionMode != null && isLongPressDetected();
            this.longPressPending = false;
            this.suppressMenu = this.longPressFired;
            if (isMenuReady()) {
                hideMenu();
            } else {
                ActionMode activeMenu = this.actionMode;
                if (activeMenu != null) {
                    try {
                        activeMenu.invalidate();
                    } catch (IllegalStateException ignored) {
                    }
                }
            }
        }
        // Every event is still passed to WebView, so its own selection and scrolling handling
        // keeps working.
        return super.onTouchEvent(motionEvent);
    }
}
