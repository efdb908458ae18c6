package app.bridge;

import app.boundary.ReplyProxyPeer;

/**
 * Reports a failed operation to the page, but only if its page and session are still authorized.
 */
public final class ErrorReporter implements Runnable {
    public final LabelPrinterBridge owner;
    public final long sessionId;
    public final String pageId;
    public final ReplyProxyPeer callback;
    public final String message;
    public final Exception error;
    public final int kind;

    public ErrorReporter(LabelPrinterBridge owner, long sessionId, String pageId, ReplyProxyPeer callback, String message, Exception error, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.sessionId = sessionId;
        this.pageId = pageId;
        this.callback = callback;
        this.message = message;
        this.error = error;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                if (owner.isAuthorized(sessionId, pageId)) {
                    String errorMsg = error.getMessage();
                    if (errorMsg == null) {
                        // Falls back to a fixed message when the exception carries none.
                        errorMsg = "标签操作未完成，请核对";
                    }
                    owner.respond(callback, message, null, errorMsg);
                    return;
                }
                return;
            case 1:
                LabelPrinterBridge api = owner;
                if (api.isAuthorized(sessionId, pageId)) {
                    // Kind 1 also clears the label session before replying.
                    api.labelSession = null;
                    api.respond(callback, message, null, error.getMessage());
                    return;
                }
                return;
            default:
                LabelPrinterBridge api2 = owner;
                long sessId = sessionId;
                String pId = pageId;
                ReplyProxyPeer cb = callback;
                String msg = message;
                Exception err = error;
                if (api2.isAuthorized(sessId, pId)) {
                    // Bumps requestGeneration, drops both pending permission actions and resets
                    // the printer manager before replying.
                    api2.requestGeneration++;
                    api2.onPermissionGranted = null;
                    api2.onPermissionDenied = null;
                    api2.printerManager.reset();
                    String errMsg = err.getMessage();
                    if (errMsg == null) {
                        errMsg = "无法确认当前账号和商品数据库，请检查网络";
                    }
                    api2.respond(cb, msg, null, errMsg);
                    return;
                }
                return;
        }
    }
}
