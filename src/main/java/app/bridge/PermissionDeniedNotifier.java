/*
 * Sends a permission-denied error reply through the owner's respond, using deviceAddress as the
 * reply id. Kind 0 and other kinds differ only in the message wording. PrintTask installs a kind-1
 * instance as onPermissionDenied and puts the request id in the deviceAddress slot.
 */
package app.bridge;

import app.boundary.ReplyProxyPeer;

public final class PermissionDeniedNotifier implements Runnable {
    public final LabelPrinterBridge owner;
    public final ReplyProxyPeer callback;
    public final String deviceAddress;
    public final int kind;

    public PermissionDeniedNotifier(LabelPrinterBridge owner, ReplyProxyPeer callback, String deviceAddress, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.callback = callback;
        this.deviceAddress = deviceAddress;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                owner.respond(callback, deviceAddress, null, "未获得蓝牙权限，请在系统设置中允许后重试");
                return;
            default:
                owner.respond(callback, deviceAddress, null, "未获得蓝牙权限，请在设置中允许");
                return;
        }
    }
}
