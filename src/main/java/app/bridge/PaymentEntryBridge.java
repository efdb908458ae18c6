/*
 * Exposes one JavaScript method to the page and forwards both flags unchanged to the static
 * SelectionWebView.updateState, with the view it was built for.
 */
package app.bridge;

import android.webkit.JavascriptInterface;

/**
 * window.JalvaliaPaymentEntry: the page reports whether its payment entry is active and whether its
 * selection menu may show. updateState keeps its fields volatile and posts its view work, so it is
 * called straight from the JavaBridge thread.
 */
public final class PaymentEntryBridge {
    public final SelectionWebView view;

    public PaymentEntryBridge(SelectionWebView view) {
        this.view = view;
    }

    /**
     * Only methods marked with this annotation are reachable from page script, so this is the
     * bridge's sole entry point.
     */
    @JavascriptInterface
    public void updateState(boolean active, boolean canShowMenu) {
        SelectionWebView.updateState(view, active, canShowMenu);
    }
}
