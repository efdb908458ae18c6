/*
 * Sends an error reply for requestId through LabelPrinterBridge.respond, with a null payload and
 * the exception's message. Both kind values take the same path, so kind does not change the reply.
 */
package app.bridge;

import app.boundary.ReplyProxyPeer;

public final class ErrorNotifier implements Runnable {
    public final int kind;
    public final LabelPrinterBridge service;
    public final ReplyProxyPeer callback;
    public final String requestId;
    public final Exception error;

    public ErrorNotifier(LabelPrinterBridge service, ReplyProxyPeer callback, String requestId, Exception error, int kind) {
        this.kind = kind;
        this.service = service;
        this.callback = callback;
        this.requestId = requestId;
        this.error = error;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                // getMessage can be null for an exception built without a message, and respond
                // then receives null as the error text.
                String message = this.error.getMessage();
                LabelPrinterBridge.respond(this.callback, this.requestId, null, message);
                return;
            }
            default: {
                String message = this.error.getMessage();
                LabelPrinterBridge.respond(this.callback, this.requestId, null, message);
            }
        }
    }
}
