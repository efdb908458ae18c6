/*
 * Turns a failed operation into an error reply through the owner's respond, but only while
 * isAuthorized still accepts the generation and cookie captured when the work started; otherwise
 * the error is dropped silently. Kind 0 sends the exception message, or a fixed fallback when it
 * is null. Kind 1 first clears the owner's labelSession. Any other kind first drops pending
 * permission callbacks and resets the printer manager.
 */
package app.bridge;

import app.boundary.ReplyProxyPeer;

public final class ErrorReporter implements Runnable {
    public final LabelPrinterBridge owner;
    public final long generation;
    public final String cookie;
    public final ReplyProxyPeer callback;
    public final String requestId;
    public final Exception error;
    public final int kind;

    public ErrorReporter(LabelPrinterBridge owner, long generation, String cookie, ReplyProxyPeer callback, String requestId, Exception error, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.generation = generation;
        this.cookie = cookie;
        this.callback = callback;
        this.requestId = requestId;
        this.error = error;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                if (owner.isAuthorized(generation, cookie)) {
                    String errorMsg = error.getMessage();
                    if (errorMsg == null) {
                        errorMsg = "标签操作未完成，请核对";
                    }
                    owner.respond(callback, requestId, null, errorMsg);
                    return;
                }
                return;
            case 1:
                if (owner.isAuthorized(generation, cookie)) {
                    owner.labelSession = null;
                    // Unlike kind 0, a null message is passed through unchanged.
                    owner.respond(callback, requestId, null, error.getMessage());
                    return;
                }
                return;
            default:
                // Clearing both permission callbacks matters because PrintTask throws instead of
                // prompting while onPermissionGranted is non-null.
                if (owner.isAuthorized(generation, cookie)) {
                    owner.requestGeneration++;
                    owner.onPermissionGranted = null;
                    owner.onPermissionDenied = null;
                    owner.printerManager.reset();
                    String errMsg = error.getMessage();
                    if (errMsg == null) {
                        errMsg = "无法确认当前账号和商品数据库，请检查网络";
                    }
                    owner.respond(callback, requestId, null, errMsg);
                    return;
                }
                return;
        }
    }
}
