package app.bridge;

import app.boundary.ReplyProxyPeer;

import org.json.JSONObject;

/**
 * Deferred work that runs only if the page and session it was created for are still authorized.
 * Otherwise it is dropped without a reply.
 */
public final class DeferredCallback implements Runnable {
    public final LabelPrinterBridge owner;
    public final long sessionId;
    public final String pageId;
    public final ReplyProxyPeer callback;
    public final String message;
    public final JSONObject payload;
    public final int kind;

    public DeferredCallback(LabelPrinterBridge owner, long sessionId, String pageId, ReplyProxyPeer callback, String message, JSONObject payload, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.sessionId = sessionId;
        this.pageId = pageId;
        this.callback = callback;
        this.message = message;
        this.payload = payload;
    }

    /**
     * Same fields with a different parameter order. Both constructors store identical values.
     */
    public DeferredCallback(LabelPrinterBridge owner, long sessionId, String pageId, String message, JSONObject payload, ReplyProxyPeer callback, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.sessionId = sessionId;
        this.pageId = pageId;
        this.message = message;
        this.payload = payload;
        this.callback = callback;
    }

    @Override
    public final void run() {
        switch (kind) {
            // Kinds 0 and 1 reply with the payload, 2 resumes a label action, and any other kind
            // reruns a printer action.
            case 0:
                if (owner.isAuthorized(sessionId, pageId)) {
                    owner.respond(callback, message, payload, null);
                    return;
                }
                return;
            case 1:
                if (owner.isAuthorized(sessionId, pageId)) {
                    owner.respond(callback, message, payload, null);
                    return;
                }
                return;
            case 2:
                if (owner.isAuthorized(sessionId, pageId)) {
                    owner.handleLabelAction(message, payload, callback);
                    return;
                }
                return;
            default:
                if (owner.isAuthorized(sessionId, pageId)) {
                    owner.handlePrinterAction(message, payload, callback);
                    return;
                }
                return;
        }
    }
}
