/*
 * Recovers printer settings in two steps, each chosen by a constructor: a gathering step and a
 * reply step posted to the printer's main handler. Mode 1 checks authorization, fetches profiles
 * from the local gateway and waits briefly for the session's pending scope. It then posts a mode 0
 * instance carrying the combined result. Mode 0 replies only if authorization still holds and the
 * session is still the printer's current recovery task. The reply tag travels from mode 1's
 * payload into mode 0's requestId.
 */
package app.bridge;

import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import app.boundary.ReplyProxyPeer;

public final class SettingsRecoveryTask implements Runnable {
    // 0: reply with the recovered settings; 1: load the settings in the background
    public final int mode;
    public final LabelPrinterBridge printer;
    public final PrintSession session;
    public final String cookie;
    public final ReplyProxyPeer callback;
    public final String requestId;
    public final Object payload;

    public SettingsRecoveryTask(LabelPrinterBridge printer, PrintSession session,
                                String cookie, ReplyProxyPeer callback,
                                String requestId, JSONObject payload) {
        this.mode = 0;
        this.printer = printer;
        this.session = session;
        this.cookie = cookie;
        this.callback = callback;
        this.requestId = requestId;
        this.payload = payload;
    }

    /**
     * Mode 1: the resource id (kept in the requestId field) comes before callback, and payload is
     * the reply tag as a String.
     */
    public SettingsRecoveryTask(LabelPrinterBridge printer, PrintSession session,
                                String cookie, String resourceId,
                                ReplyProxyPeer callback, String payload) {
        this.mode = 1;
        this.printer = printer;
        this.session = session;
        this.cookie = cookie;
        this.requestId = resourceId;
        this.callback = callback;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                LabelPrinterBridge printer = this.printer;
                printer.getClass();

                PrintSession session = this.session;
                String cookie = this.cookie;
                // If authorization has lapsed or another session has become the recovery task, the
                // result is dropped without any reply.
                if (printer.checkAuthorizedNow(session.generation, cookie)
                        && session == printer.recoveryTask) {
                    // Freshness is judged when this step runs, not when the result was gathered,
                    // so time spent queued on the handler counts against it.
                    boolean valid = session.isFresh(SystemClock.elapsedRealtime());
                    String requestId = this.requestId;
                    ReplyProxyPeer callback = this.callback;
                    if (!valid) {
                        LabelPrinterBridge.respond(callback, requestId, null, "打印设置已过期，请重试");
                    } else {
                        Log.i("SamplePrinterTiming", "recovery settings reused");
                        LabelPrinterBridge.respond(callback, requestId, (JSONObject) this.payload, null);
                    }
                }
                return;
            }
            default: {
                PrintSession session = this.session;
                String cookie = this.cookie;
                String resourceId = this.requestId;
                ReplyProxyPeer callback = this.callback;
                String taskTag = (String) this.payload;
                LabelPrinterBridge printer = this.printer;
                Handler mainHandler = printer.mainHandler;
                try {
                    // An unauthorized session returns with no reply at all, unlike the failure
                    // path below.
                    if (!printer.isAuthorized(session.generation, cookie)) {
                        return;
                    }

                    JSONObject profiles = new LocalGateway(printer.baseUrl).postRequest("profiles", resourceId, cookie, new JSONObject());
                    // The profiles request runs first; the scope future then gets at most 1500 ms,
                    // and a TimeoutException goes to the catch like any other error.
                    JSONObject scope = (JSONObject) session.future.get(1500, TimeUnit.MILLISECONDS);
                    JSONObject profileResult = new JSONObject()
                            .put("scope", scope)
                            .put("profiles", profiles.getJSONArray("profiles"));
                    mainHandler.post(new SettingsRecoveryTask(
                            printer, session, cookie, callback, taskTag, profileResult));
                } catch (Exception error) {
                    if (error instanceof InterruptedException) {
                        // Restoring the interrupt flag keeps the interruption visible to the
                        // thread's owner after it is caught here.
                        Thread.currentThread().interrupt();
                    }
                    // Every other failure, including a missing profiles array, is answered through
                    // a ResponseTask on the main handler.
                    mainHandler.post(new ResponseTask(printer, session, cookie, callback, taskTag));
                }
            }
        }
    }
}
