/*
 * Records a label's save state and then queues the print work. run() fetches a fresh scope through
 * the BluetoothRequest and wraps it in a PrinterConfig stamped with the elapsed-realtime clock. It
 * then re-checks the page guard and saves through the immediate label database. Finally it posts a
 * recorded reply and submits a WorkerTask to the save executor.
 */
package app.bridge;

import android.os.Handler;
import android.os.SystemClock;

import org.json.JSONObject;

import app.boundary.ReplyProxyPeer;

public final class SaveAndPrintTask implements Runnable {
    public final LabelPrinterBridge printer;
    public final BluetoothRequest request;
    public final String resourceId;
    public final PageStateCheck guard;
    public final JSONObject payload;
    public final ReplyProxyPeer callback;
    public final String tag;

    public SaveAndPrintTask(LabelPrinterBridge printer, BluetoothRequest request,
                            String resourceId, PageStateCheck guard, JSONObject payload,
                            ReplyProxyPeer callback, String tag) {
        this.printer = printer;
        this.request = request;
        this.resourceId = resourceId;
        this.guard = guard;
        this.payload = payload;
        this.callback = callback;
        this.tag = tag;
    }

    @Override
    public final void run() {
        BluetoothRequest request = this.request;
        String resourceId = this.resourceId;
        PageStateCheck guard = this.guard;
        JSONObject payload = this.payload;
        ReplyProxyPeer callback = this.callback;
        String tag = this.tag;
        LabelPrinterBridge printer = this.printer;
        Handler mainHandler = printer.mainHandler;
        try {
            JSONObject scope = request.request("scope", new JSONObject());
            JSONObject printRequest = new JSONObject().put("scope", scope);
            PrinterConfig config = new PrinterConfig(SystemClock.elapsedRealtime(), resourceId, printRequest);

            // The guard runs again after the scope request, so a page or user change during that
            // call stops the save.
            guard.execute();
            printer.getImmediateLabelDb().saveLabelState(
                    config.scope.deviceId,
                    payload.getString("save_request_id"),
                    payload.getString("save_state"),
                    payload.isNull("saved_version") ? null : payload.getString("saved_version"));

            // The reply is posted before the print work is queued, so recorded true means the
            // state was saved, not that printing finished.
            JSONObject ready = new JSONObject().put("recorded", true);
            mainHandler.post(new ResultNotifier(printer, callback, tag, ready, 1));

            WorkerTask workerTask = new WorkerTask(printer, guard, config, request, 3);
            printer.saveExecutor.execute(workerTask);
        } catch (Exception error) {
            // A failure before saveLabelState leaves nothing recorded. Either way the caller
            // gets one error reply under tag.
            mainHandler.post(new ErrorNotifier(printer, callback, tag, error, 1));
        }
    }
}
