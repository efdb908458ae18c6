/*
 * A BooleanSupplier whose kind picks both the owner's type and the question asked. Kinds 0 and 1
 * cast the owner to SelectionWebView, and any other kind casts it to MainActivity, so a mismatched
 * owner throws ClassCastException.
 */
package app.bridge;

import com.jalvalia.mobile.MainActivity;

import java.util.function.BooleanSupplier;

/**
 * Kind 0: the page's selection is active but its menu is not released, so the menu stays hidden.
 * Kind 1: the menu is released. Any other kind: the activity is not served by its local server.
 */
public final class ConditionCheck implements BooleanSupplier {
    public final Object owner;
    public final int kind;

    public ConditionCheck(Object owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final boolean getAsBoolean() {
        switch (kind) {
            case 0: {
                SelectionWebView view = (SelectionWebView) owner;
                return view.actionModeActive && !view.isMenuReady();
            }
            case 1:
                return ((SelectionWebView) owner).isMenuReady();
            default: {
                MainActivity activity = (MainActivity) owner;
                LocalUiServer server = activity.localServer;
                // A missing server counts the same as a stopped one, so the check is true before
                // the server has been created.
                return server == null || !server.isRunning();
            }
        }
    }
}
