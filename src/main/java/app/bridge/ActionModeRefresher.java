/*
 * A Runnable that refreshes SelectionWebView's action mode. Kind 0 first checks for and records a
 * long press, and then either kind invalidates the current menu.
 */
package app.bridge;

import android.view.ActionMode;

/**
 * Kind 0 is the long-press timer: it latches the long press of the current touch. Both kinds then
 * invalidate the current action mode so its menu is prepared again with the new state.
 */
public final class ActionModeRefresher implements Runnable {
    public final SelectionWebView view;
    public final int kind;

    public ActionModeRefresher(SelectionWebView view, int kind) {
        this.kind = kind;
        this.view = view;
    }

    @Override
    public final void run() {
        if (kind == 0) {
            // A move out of the touch slop or the end of the touch removes this timer, so a
            // pending touch here has been held for the long-press timeout.
            if (!view.longPressPending) return;
            view.longPressFired = true;
        }
        // The field is read once into a local, so a reset between the null check and the call
        // cannot cause a null dereference.
        ActionMode activeMenu = view.actionMode;
        if (activeMenu != null) {
            try {
                // An IllegalStateException from invalidate is swallowed, so a menu that can no
                // longer be refreshed ends the task quietly.
                activeMenu.invalidate();
            } catch (IllegalStateException ignored) {
            }
        }
    }
}
