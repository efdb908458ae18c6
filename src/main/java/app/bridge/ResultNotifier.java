/*
 * Sends a success reply for requestId through LabelPrinterBridge.respond, with the stored payload
 * and a null error. Both kind values make the same call, so kind does not change the reply.
 */
package app.bridge;

import app.boundary.ReplyProxyPeer;

import org.json.JSONObject;

public final class ResultNotifier implements Runnable {
    public final int kind;
    public final LabelPrinterBridge service;
    public final ReplyProxyPeer callback;
    public final String requestId;
    /**
     * The payload is held by reference, so changes made before run executes appear in the reply.
     */
    public final JSONObject payload;

    public ResultNotifier(LabelPrinterBridge service, ReplyProxyPeer callback, String requestId, JSONObject payload, int kind) {
        this.kind = kind;
        this.service = service;
        this.callback = callback;
        this.requestId = requestId;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                String requestId = this.requestId;
                LabelPrinterBridge.respond(this.callback, requestId, this.payload, null);
                return;
            }
            default: {
                String requestId = this.requestId;
                LabelPrinterBridge.respond(this.callback, requestId, this.payload, null);
            }
        }
    }
}
