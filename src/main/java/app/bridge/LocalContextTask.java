/*
 * Fetches the local context for one barcode and hands it to the connect step. run() asks the
 * BluetoothRequest for "local_context" and stamps the reply in a PrinterConfig with the current
 * elapsed-realtime clock. It then posts a ConnectJob onto the printer's main handler, carrying
 * every timing, version and reply field. Any failure posts an ErrorReporter instead, so each run
 * posts either the connect step or an error report.
 */
package app.bridge;

import android.os.Handler;
import android.os.SystemClock;

import org.json.JSONObject;

import app.boundary.ReplyProxyPeer;

public final class LocalContextTask implements Runnable {
    public final LabelPrinterBridge printer;
    public final BluetoothRequest request;
    public final JSONObject input;
    public final String barcode;
    public final PageStateCheck guard;
    public final long startTime;
    public final long deadline;
    public final long version;
    public final String requestId;
    public final ReplyProxyPeer callback;
    public final String tag;

    public LocalContextTask(LabelPrinterBridge printer, BluetoothRequest request,
                            JSONObject input, String barcode, PageStateCheck guard,
                            long startTime, long deadline, long version, String requestId,
                            ReplyProxyPeer callback, String tag) {
        this.printer = printer;
        this.request = request;
        this.input = input;
        this.barcode = barcode;
        this.guard = guard;
        this.startTime = startTime;
        this.deadline = deadline;
        this.version = version;
        this.requestId = requestId;
        this.callback = callback;
        this.tag = tag;
    }

    @Override
    public final void run() {
        Handler mainHandler = printer.mainHandler;
        try {
            // The barcode sent here is read from input, not from the barcode field; getString
            // throws if input has no barcode, and that exception reaches the error path.
            JSONObject scope = request.request("local_context",
                    new JSONObject().put("barcode", input.getString("barcode")));
            PrinterConfig config = new PrinterConfig(SystemClock.elapsedRealtime(), barcode, scope);
            mainHandler.post(new ConnectJob(printer, guard, config, barcode,
                    startTime, deadline, version, requestId, callback, tag, scope, request));
        } catch (Exception error) {
            mainHandler.post(new ErrorReporter(printer, startTime, requestId, callback, tag, error, 1));
        }
    }
}
