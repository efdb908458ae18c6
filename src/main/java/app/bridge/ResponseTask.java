/*
 * Delivers a reply to a page callback on whichever thread runs it. For a CheckoutSession it posts
 * a JSON envelope unless the session has been invalidated. For a LabelPrinterBridge it sends a
 * fixed failure message, and only while the session generation and cookie still pass
 * checkAuthorizedNow.
 */
package app.bridge;

import app.boundary.ReplyProxyPeer;

import org.json.JSONObject;

/**
 * Kind 0 answers a CheckoutSession request. Kind 1 reports an unfinished print-settings read for
 * a LabelPrinterBridge.
 */
public final class ResponseTask implements Runnable {
    public final int kind;
    public final Object owner;
    public final String requestId;
    public final String error;
    public final Object payload;
    public final ReplyProxyPeer callback;

    public ResponseTask(CheckoutSession owner, String requestId, String error, JSONObject payload, ReplyProxyPeer callback) {
        this.kind = 0;
        this.owner = owner;
        this.requestId = requestId;
        this.error = error;
        this.payload = payload;
        this.callback = callback;
    }

    /**
     * Reuses the shared fields: the session goes in payload, the cookie in requestId and the reply
     * tag in error.
     */
    public ResponseTask(LabelPrinterBridge owner, PrintSession session, String cookie, ReplyProxyPeer callback, String tag) {
        this.kind = 1;
        this.owner = owner;
        this.payload = session;
        this.requestId = cookie;
        this.callback = callback;
        this.error = tag;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                CheckoutSession session = (CheckoutSession) owner;
                String requestId = this.requestId;
                String error = this.error;
                JSONObject details = (JSONObject) this.payload;
                ReplyProxyPeer callback = this.callback;
                // An invalidated session drops the reply without any message.
                if (!session.invalidated) {
                    try {
                        // ok is true exactly when error is null, and the envelope then carries
                        // data instead of error.
                        JSONObject p = new JSONObject().put("id", requestId).put("ok", error == null);
                        if (error == null) {
                            p.put("data", details);
                        } else {
                            p.put("error", error);
                        }
                        // Errors from building or posting the message are swallowed, so the caller
                        // receives nothing in that case.
                        callback.postMessage(p.toString());
                    } catch (Exception ignored) {
                    }
                }
                return;
            default:
                LabelPrinterBridge bridge = (LabelPrinterBridge) owner;
                // This call only forces a NullPointerException when bridge is null.
                bridge.getClass();
                if (bridge.checkAuthorizedNow(((PrintSession) this.payload).generation, this.requestId)) {
                    String tag = this.error;
                    LabelPrinterBridge.respond(this.callback, tag, null, "本机读取打印设置未完成");
                }
                return;
        }
    }
}
