/*
 * Carries one bridge request from the page and runs it, posting every reply, error and cleanup to
 * service.mainHandler. A confirm_output action records a paper receipt in the local label database
 * and then tries to sync it against a freshly fetched scope. Other actions first resolve an
 * AuthorizedScope, then recheck authorization, session epoch and recovery id before changing any
 * shared state on the service. Print actions run through a LabelPrinter over the lazily opened
 * label database, and every other action is handed on as a PrintTask.
 */
package app.bridge;

import app.boundary.ReplyProxyPeer;
import app.scope.AuthorizedScope;

import org.json.JSONObject;

public final class PrintJobTask implements Runnable {
    public final long generation;
    public final String cookie;
    public final boolean retry;
    public final String requestId;
    public final long epoch;
    public final long deadline;
    public final String resourceId;
    public final PrintSession prefetched;
    public final ReplyProxyPeer callback;
    public final JSONObject params;
    public final String action;
    public final LabelPrinterBridge service;
    public PrintJobTask(LabelPrinterBridge service, long generation, String cookie, boolean retry, String requestId, long epoch, long deadline, String resourceId, String action, JSONObject params, ReplyProxyPeer callback, PrintSession prefetched) {
        this.service = service;
        this.generation = generation;
        this.cookie = cookie;
        this.retry = retry;
        this.requestId = requestId;
        this.epoch = epoch;
        this.deadline = deadline;
        this.resourceId = resourceId;
        this.action = action;
        this.params = params;
        this.callback = callback;
        this.prefetched = prefetched;
    }
    /**
     * A fresh LocalGateway and PrintRequest are built for each run, so scope fetches and
     * dispatches use the service's current baseUrl.
     */
    @Override public void run() {
        try {
            LocalGateway gateway = new LocalGateway(service.baseUrl);
            PrintRequest request = new PrintRequest(service, generation, cookie, retry, requestId, epoch, deadline, resourceId, gateway);
            if (action.equals("confirm_output")) {
                // confirm_output needs exactly seven param keys, an Integer confirmed_copies, a
                // recoveryAuthority from an earlier print whose resourceId matches this job, and a
                // still-authorized page; any miss throws, and the catch below reports the error.
                if (params.length() != 7 || !(params.opt("confirmed_copies") instanceof Integer) || service.recoveryAuthority == null || !resourceId.equals(service.recoveryAuthority.resourceId) || !service.isAuthorized(generation, cookie)) {
                    throw new SecurityException("请先核对本手机发送的价签");
                }
                if (service.labelDb == null) {
                    throw new SecurityException("本手机没有这份发送记录");
                }
                // The receipt is written locally before any network call, so it stays recorded
                // even if the scope fetch or sync below fails.
                service.labelDb.confirmPaperReceipt(service.recoveryAuthority.scopeId, params.getString("confirmation_id"), params.getString("job_id"), params.getString("item_id"), params.getInt("confirmed_copies"));
                // confirmation_sync_pending starts true and is set to false only after
                // syncPendingRecords returns without throwing.
                JSONObject resultPayload = new JSONObject().put("confirmation_recorded", true).put("confirmation_sync_pending", true);
                try {
                    // A freshly fetched scope must carry the same scopeId as recoveryAuthority; a
                    // mismatch or any fetch or sync failure is swallowed, and the reply still goes
                    // out with sync pending true.
                    AuthorizedScope currentAuthority = AuthorizedScope.parse(resourceId, request.dispatch("scope", new JSONObject()));
                    if (!currentAuthority.scopeId.equals(service.recoveryAuthority.scopeId)) {
                        throw new SecurityException("人员或门店已变化");
                    }
                    LabelPrinter labelStore = new LabelPrinter(service.labelDb, request, null);
                    labelStore.syncPendingRecords(currentAuthority);
                    resultPayload.put("confirmation_sync_pending", false);
                } catch (Exception ignored) {
                }
                service.mainHandler.post(new DeferredCallback(service, generation, cookie, callback, requestId, resultPayload, 0));
                return;
            }
            AuthorizedScope authority = null;
            // The prefetched authority is reused only for an authorized retry whose requestId
            // matches recoveryId. Otherwise scope is fetched fresh.
            if (retry && service.isAuthorized(generation, cookie) && requestId.equals(service.recoveryId)) {
                authority = LabelPrinterBridge.takePrefetchedAuthority(prefetched);
            }
            if (authority == null) {
                // A failed or unparseable scope fetch throws here and reaches the error reply, and
                // the shared state below is left unchanged.
                authority = AuthorizedScope.parse(resourceId, request.dispatch("scope", new JSONObject()));
            }
            // The job must still be authorized. With a database, the session epoch must still
            // equal epoch, and a retry must match recoveryId. If any check fails, no reply is
            // posted and only retry cleanup runs.
            if (service.isAuthorized(generation, cookie) && (!service.hasDatabase || (service.sessionStore != null && service.sessionStore.currentEpoch() == epoch)) && (!retry || requestId.equals(service.recoveryId))) {
                // resourceSnapshot and recoveryAuthority are set only after the checks pass; a
                // later confirm_output compares against this recoveryAuthority.
                service.resourceSnapshot = epoch;
                service.recoveryAuthority = authority;
                service.printerManager.bindProduct(authority.scopeId, authority.resourceId);
                if (action.equals("print_job") || action.equals("print_editor_job") || action.equals("print_status")) {
                    // The print actions accept exactly four param keys; only job_id is read from
                    // them below.
                    if (params.length() != 4) {
                        throw new SecurityException("原生打印只接受任务编号和门店编号");
                    }
                    if (service.labelDb == null) {
                        // The label database is opened on the first print action and kept in
                        // service.labelDb, where later print jobs and confirm_output reuse it.
                        LocalPosDatabase labelDb = new LocalPosDatabase(service.activity.getApplicationContext(), "example_label_delivery_v1.db", null, 1, 3);
                        labelDb.getWritableDatabase();
                        service.labelDb = labelDb;
                        // Intents still open from an earlier run end as uncertain
                        synchronized (labelDb) {
                            labelDb.getWritableDatabase().execSQL("UPDATE label_intents SET state='RESULT',outcome='uncertain',detail='{\"reason\":\"phone_restart\"}' WHERE state='INTENT'");
                        }
                    }
                    LabelPrinter labels = new LabelPrinter(service.labelDb, request, new RequestDispatcher(service, 1));
                    PageIdentityCheck pageCheck = new PageIdentityCheck(service, generation, cookie);
                    // print_editor_job calls saveEditorJob, print_job calls printJob, and
                    // print_status, the remaining case, calls fetchJob, each with the same job_id,
                    // authority and page check.
                    JSONObject resultPayload = action.equals("print_editor_job") ? labels.saveEditorJob(params.getString("job_id"), authority, pageCheck) : (action.equals("print_job") ? labels.printJob(params.getString("job_id"), authority, pageCheck) : labels.fetchJob(params.getString("job_id"), authority, pageCheck));
                    service.mainHandler.post(new DeferredCallback(service, generation, cookie, callback, requestId, resultPayload, 1));
                } else {
                    // Any other action goes to the main handler as a PrintTask that carries the
                    // full job context, including retry, epoch and deadline.
                    service.mainHandler.post(new PrintTask(service, generation, cookie, retry, requestId, epoch, deadline, action, params, callback));
                }
            }
        } catch (Exception error) {
            // Every exception, including the SecurityExceptions thrown above, is reported through
            // ErrorReporter on the main handler.
            service.mainHandler.post(new ErrorReporter(service, generation, cookie, callback, requestId, error, 0));
        } finally {
            // A retried job always posts its cleanup, whatever the outcome
            if (retry) {
                service.mainHandler.post(new CleanupRunnable(service, 5));
            }
        }
    }
}
