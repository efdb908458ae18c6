/*
 * Finishes preparing a label printer session. Once guard.execute passes, it binds the product,
 * copies the config, its scope, the keys and the cookie into LabelPrinterBridge, replies with the
 * payload marked valid_for_ms, and queues a WorkerTask of kind 3 on the save executor. Any
 * exception, including one from the guard, becomes an error reply carrying its message. Fields
 * written before the failure stay set.
 */
package app.bridge;

import app.boundary.ReplyProxyPeer;

import org.json.JSONObject;

public final class ConnectJob implements Runnable {
    public final LabelPrinterBridge service;
    public final PageStateCheck guard;
    public final PrinterConfig config;
    public final String resourceId;
    public final long generation;
    public final long sessionKey;
    public final long snapshotKey;
    public final String cookie;
    public final ReplyProxyPeer callback;
    public final String tag;
    public final JSONObject payload;
    public final BluetoothRequest request;

    public ConnectJob(LabelPrinterBridge service, PageStateCheck guard, PrinterConfig config, String resourceId, long generation, long sessionKey, long snapshotKey, String cookie, ReplyProxyPeer callback, String tag, JSONObject payload, BluetoothRequest request) {
        this.service = service;
        this.guard = guard;
        this.config = config;
        this.resourceId = resourceId;
        this.generation = generation;
        this.sessionKey = sessionKey;
        this.snapshotKey = snapshotKey;
        this.cookie = cookie;
        this.callback = callback;
        this.tag = tag;
        this.payload = payload;
        this.request = request;
    }

    @Override
    public final void run() {
        try {
            // The guard runs first, so a failed check throws before any bridge state changes.
            guard.execute();
            service.printerManager.bindProduct(config.scope.scopeId, resourceId);
            service.recoveryAuthority = config.scope;
            service.labelSession = config;
            service.sessionCreatedAt = generation;
            service.preparedStateKey = sessionKey;
            service.preparedSnapshotKey = snapshotKey;
            // sessionKey is stored both as the prepared state key and as the resource snapshot.
            service.resourceSnapshot = sessionKey;
            service.preparedCookie = cookie;
            // Rebuilding the payload from its string leaves the caller's JSONObject without
            // valid_for_ms. 300000 ms is five minutes.
            LabelPrinterBridge.respond(callback, tag, new JSONObject(payload.toString()).put("valid_for_ms", 300000), null);
            // The worker is queued only after the success reply; if the reply throws, the catch
            // sends an error and no worker starts.
            service.saveExecutor.execute(new WorkerTask(service, guard, config, request, 3));
        } catch (Exception error) {
            LabelPrinterBridge.respond(callback, tag, null, error.getMessage());
        }
    }
}
