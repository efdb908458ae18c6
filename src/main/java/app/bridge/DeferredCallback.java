/*
 * Runs a deferred reply or a label or printer action, first re-checking through the owner's
 * isAuthorized that the generation and cookie captured at construction still hold; if they no
 * longer hold, the task does nothing. The kind field picks the work: 0 and 1 send the stored
 * payload as a success reply, 2 re-enters handleLabelAction, and any other value re-enters
 * handlePrinterAction. PrintTask stores a kind-2 instance as the owner's onPermissionGranted, so a
 * command paused for a permission prompt resumes with its original id, payload and callback.
 */
package app.bridge;

import app.boundary.ReplyProxyPeer;

import org.json.JSONObject;

public final class DeferredCallback implements Runnable {
    public final LabelPrinterBridge owner;
    public final long generation;
    public final String cookie;
    public final ReplyProxyPeer callback;
    public final String requestId;
    public final JSONObject payload;
    public final int kind;

    public DeferredCallback(LabelPrinterBridge owner, long generation, String cookie, ReplyProxyPeer callback, String requestId, JSONObject payload, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.generation = generation;
        this.cookie = cookie;
        this.callback = callback;
        this.requestId = requestId;
        this.payload = payload;
    }

    /**
     * Same fields as the first constructor, with the callback taken after requestId and payload;
     * PrintTask uses this order.
     */
    public DeferredCallback(LabelPrinterBridge owner, long generation, String cookie, String requestId, JSONObject payload, ReplyProxyPeer callback, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.generation = generation;
        this.cookie = cookie;
        this.requestId = requestId;
        this.payload = payload;
        this.callback = callback;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                if (owner.isAuthorized(generation, cookie)) {
                    owner.respond(callback, requestId, payload, null);
                    return;
                }
                return;
            case 1:
                if (owner.isAuthorized(generation, cookie)) {
                    owner.respond(callback, requestId, payload, null);
                    return;
                }
                return;
            case 2:
                if (owner.isAuthorized(generation, cookie)) {
                    owner.handleLabelAction(requestId, payload, callback);
                    return;
                }
                return;
            default:
                if (owner.isAuthorized(generation, cookie)) {
                    owner.handlePrinterAction(requestId, payload, callback);
                    return;
                }
                return;
        }
    }
}
