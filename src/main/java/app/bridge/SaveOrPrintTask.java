/*
 * Runs a label print or a label-save record, chosen by the action name, then reports back on the
 * main thread. The session is checked first and the label database fetched before either branch.
 * After success it posts a ResultNotifier and queues a WorkerTask on saveExecutor. On any
 * exception only an ErrorNotifier is posted.
 */
package app.bridge;

import android.os.SystemClock;

import app.boundary.PrinterService;
import app.boundary.ReplyProxyPeer;

import org.json.JSONObject;

public final class SaveOrPrintTask implements Runnable {
    public final LabelPrinterBridge bridge;
    public final PageStateCheck session;
    public final String action;
    public final JSONObject params;
    public final PrinterConfig request;
    public final ReplyProxyPeer callback;
    public final String callbackId;
    public final BluetoothRequest responder;

    public SaveOrPrintTask(LabelPrinterBridge bridge, PageStateCheck session, String action, JSONObject params,
            PrinterConfig request, ReplyProxyPeer callback, String callbackId, BluetoothRequest responder) {
        this.bridge = bridge;
        this.session = session;
        this.action = action;
        this.params = params;
        this.request = request;
        this.callback = callback;
        this.callbackId = callbackId;
        this.responder = responder;
    }

    @Override public void run() {
        try {
            // Any exception thrown here skips the work below and is reported through ErrorNotifier.
            this.session.execute();
            // Called before immediateLabelDb is read in either branch below.
            this.bridge.getImmediateLabelDb();
            JSONObject result;
            // Every action other than this exact name goes to the save branch.
            if (this.action.equals("label_print_immediate")) {
                // Requires exactly four parameter keys, with label holding a JSON object.
                if (this.params.length() != 4 || !(this.params.opt("label") instanceof JSONObject)) {
                    throw new SecurityException("本机打印字段无效");
                }
                result = new PrinterService(this.bridge.immediateLabelDb,
                        new RequestDispatcher(this.bridge, 0)).validateAndPrint(
                        this.params.getJSONObject("label"), this.request,
                        SystemClock.elapsedRealtime(), this.session);
            } else {
                // Requires exactly six keys and a save_request_id of 1 to 160 letters, digits,
                // underscores or hyphens: "save_1" passes, while "" or "a.b" throws.
                if (this.params.length() != 6 || !this.params.optString("save_request_id").matches("[A-Za-z0-9_-]{1,160}")) {
                    throw new SecurityException("本机保存状态字段无效");
                }
                this.bridge.immediateLabelDb.saveLabelState(this.request.scope.deviceId,
                        this.params.getString("save_request_id"), this.params.getString("save_state"),
                        this.params.isNull("saved_version") ? null : this.params.getString("saved_version"));
                result = new JSONObject().put("recorded", true);
            }
            this.bridge.mainHandler.post(new ResultNotifier(this.bridge,
                    this.callback, this.callbackId, result, 0));
            // The follow-up worker is queued only on success; the catch path skips it.
            this.bridge.saveExecutor.execute(new WorkerTask(this.bridge,
                    this.session, this.request, this.responder, 3));
            return;
        } catch (Exception ex) {
            this.bridge.mainHandler.post(new ErrorNotifier(this.bridge, this.callback, this.callbackId, ex, 0));
        }
    }
}
