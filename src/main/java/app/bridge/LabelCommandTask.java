/*
 * Runs one label printer command for the bridge. It checks that the request is still authorized,
 * maps the action name to a command number, calls the matching PrinterConnectionManager method
 * with values from params, then replies with the bridge's status JSON. When a printer is
 * connected, the reply also carries its formatted address. Builtin recovery passes a
 * TimeoutCondition to autoConnect so that connecting stops once this request is no longer current.
 * Any exception becomes an error reply.
 */
package app.bridge;

import app.boundary.ReplyProxyPeer;

import org.json.JSONObject;

public final class LabelCommandTask implements Runnable {
    public final LabelPrinterBridge service;
    public final long generation;
    public final String cookie;
    public final String action;
    public final JSONObject params;
    public final String requestId;
    public final long epoch;
    public final long deadline;
    public final ReplyProxyPeer callback;

    public LabelCommandTask(LabelPrinterBridge service, long generation, String cookie, String action, JSONObject params, String requestId, long epoch, long deadline, ReplyProxyPeer callback) {
        this.service = service;
        this.generation = generation;
        this.cookie = cookie;
        this.action = action;
        this.params = params;
        this.requestId = requestId;
        this.epoch = epoch;
        this.deadline = deadline;
        this.callback = callback;
    }

    @Override
    public final void run() {
        // The command numbers are local to this method and both switches must agree; for example,
        // label_save maps to 4 and case 4 calls selectDevice.
        int cmd;
        JSONObject status;
        PrinterBinding built;
        LabelPrinterBridge bridge = this.service;
        // A request that is no longer authorized for this generation and cookie gets no reply at all.
        if (!bridge.isAuthorized(generation, cookie)) {
            return;
        }
        try {
            // Unknown actions run no printer command and only report the status.
            switch (action) {
                case "label_save": {
                    cmd = 4;
                    break;
                }
                case "label_scan": {
                    cmd = 0;
                    break;
                }
                case "label_connect_saved": {
                    cmd = 2;
                    break;
                }
                case "label_clear": {
                    cmd = 5;
                    break;
                }
                case "label_connect": {
                    cmd = 1;
                    break;
                }
                case "label_recover_builtin": {
                    cmd = 3;
                    break;
                }
                default: {
                    cmd = -1;
                    break;
                }
            }
            JSONObject details = this.params;
            built = bridge.bridge;
            PrinterConnectionManager mgr = bridge.printerManager;
            switch (cmd) {
                case 0: {
                    // optString gives "" for a missing key. getString in the other cases throws
                    // JSONException, which the catch turns into an error reply.
                    mgr.startScan(details.optString("mode"));
                    break;
                }
                case 1: {
                    mgr.connect(details.optString("device_id"));
                    break;
                }
                case 2: {
                    mgr.selectMacAddress(details.getString("bluetooth_address"));
                    break;
                }
                case 3: {
                    // Recovery stays pending until the cleanup posted when this task ends.
                    bridge.recoveryPending = true;
                    DeviceEntry inner = built.findInnerPrinter();
                    String defaultPrinterKind = details.getString("default_kind");
                    // The match ignores letter case. Because && short-circuits, a missing
                    // bluetooth_address only throws when an inner printer exists.
                    boolean innerKnownDefault = inner != null && built.getAddress(inner.address).equalsIgnoreCase(details.getString("bluetooth_address"));
                    // The epoch and deadline go to the condition, so autoConnect
                    // stops once this request is superseded or times out.
                    mgr.autoConnect(inner, defaultPrinterKind, innerKnownDefault, new TimeoutCondition(bridge, requestId, generation, cookie, epoch, deadline));
                    break;
                }
                case 5: {
                    mgr.clearSavedDevice();
                    break;
                }
                // This is the last case, so the missing break lets nothing fall through.
                case 4: {
                    mgr.selectDevice(details.optString("device_id"));
                }
            }
            // Unknown actions (cmd -1) still reach this point and get a status reply.
            status = bridge.buildStatusJson();
            if (!mgr.getConnectedAddress().isEmpty()) {
                status.put("bluetooth_address", built.getAddress(mgr.getConnectedAddress()));
            }
            bridge.respond(callback, requestId, status, null);
            return;
        }
        catch (Exception error) {
            // Catches failures from the command and from building the reply alike, and answers
            // with the exception message.
            this.service.respond(callback, requestId, null, error.getMessage());
            return;
        }
    }
}
