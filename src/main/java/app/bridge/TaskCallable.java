/*
 * Runs one of three actions on its target, chosen by kind. Kind 0 runs a checkout session's
 * receipt callback and returns true. Kind 1 returns CheckoutSession.isSameOriginPage for the
 * session's base URL and its page's current URL. Any other kind wraps a reply-proxy boundary
 * object in a ReplyProxyPeer.
 */
package app.bridge;

import java.util.concurrent.Callable;

import org.chromium.support_lib_boundary.JsReplyProxyBoundaryInterface;

import app.boundary.ReplyProxyPeer;

public final class TaskCallable implements Callable<Object> {
    public final Object target;
    public final int kind;

    public TaskCallable(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final Object call() {
        switch (kind) {
            case 0 -> {
                ((CheckoutSession) target).receiptCallback.run();
                return true;
            }
            case 1 -> {
                var session = (CheckoutSession) target;
                return CheckoutSession.isSameOriginPage(session.baseUrl, session.baseUrl, session.page.getUrl(), true);
            }
            default -> {
                return new ReplyProxyPeer((JsReplyProxyBoundaryInterface) target);
            }
        }
    }
}
