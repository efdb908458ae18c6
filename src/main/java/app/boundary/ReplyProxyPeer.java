/*
 * Wraps a JavaScript reply proxy. postMessage forwards the string only while the
 * replyProxyMessaging flag is enabled; otherwise it throws the exception that
 * FeatureFlags.unsupported() supplies.
 */
package app.boundary;

import org.chromium.support_lib_boundary.JsReplyProxyBoundaryInterface;

public final class ReplyProxyPeer {
    public final JsReplyProxyBoundaryInterface replyProxy;

    public ReplyProxyPeer(JsReplyProxyBoundaryInterface jsReplyProxyBoundaryInterface) {
        replyProxy = jsReplyProxyBoundaryInterface;
    }

    public final void postMessage(String message) {
        if (FeatureFlags.replyProxyMessaging.isEnabled()) {
            replyProxy.postMessage(message);
        } else {
            throw FeatureFlags.unsupported();
        }
    }
}
