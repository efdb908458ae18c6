package app.bridge;

import app.boundary.ReplyProxyPeer;

import org.json.JSONObject;

/**
 * Stores the prepared label session in the bridge, answers the caller, then queues a save on the
 * bridge's save executor.
 */
public final class ConnectJob implements Runnable {
    public final LabelPrinterBridge service;
    public final PageStateCheck updater;
    public final PrinterConfig source;
    public final String requestId;
    public final long startMs;
    public final long limit;
    public final long durationMs;
    public final String deviceId;
    public final ReplyProxyPeer callback;
    public final String tag;
    public final JSONObject payload;
    public final BluetoothRequest result;

    public ConnectJob(LabelPrinterBridge service, PageStateCheck updater, PrinterConfig source, String requestId, long startMs, long limit, long durationMs, String deviceId, ReplyProxyPeer callback, String tag, JSONObject payload, BluetoothRequest result) {
        this.service = service;
        this.updater = updater;
        this.source = source;
        this.requestId = requestId;
        this.startMs = startMs;
        this.limit = limit;
        this.durationMs = durationMs;
        this.deviceId = deviceId;
        this.callback = callback;
        this.tag = tag;
        this.payload = payload;
        this.result = result;
    }

    @Override
    public final void run() {
        try {
            updater.execute();
            // Binding comes first. If it throws, none of the session fields below are touched and
            // the caller gets the error message.
            service.printerManager.bindProduct((String)source.scope.scopeId, requestId);
            service.recoveryAuthority = source.scope;
            service.labelSession = source;
            service.sessionCreatedAt = startMs;
            service.preparedStateKey = limit;
            service.preparedSnapshotKey = durationMs;
            // limit is stored both as the prepared state key and as the resource snapshot.
            service.resourceSnapshot = limit;
            service.preparedCookie = deviceId;
            // The payload is copied through toString, so adding valid_for_ms (300000 ms, five
            // minutes) leaves the caller's object unchanged.
            LabelPrinterBridge.respond(callback, tag, new JSONObject(payload.toString()).put("valid_for_ms", 300000), null);
            WorkerTask worker = new WorkerTask(service, updater, source, result, 3);
            service.saveExecutor.execute(worker);
        } catch (Exception error) {
            // A failure after the bridge fields are set still answers with the error, and the
            // fields stay as they were set.
            LabelPrinterBridge.respond(callback, tag, null, error.getMessage());
        }
    }
}
