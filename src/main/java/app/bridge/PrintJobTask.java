package app.bridge;

import app.boundary.ReplyProxyPeer;
import app.scope.AuthorizedScope;

import org.json.JSONObject;

/**
 * Runs one bridge action off the main thread. Results, errors and retry cleanup always go back
 * through mainHandler.
 */
public final class PrintJobTask implements Runnable {
    public final long jobId;
    public final String deviceAddress;
    public final boolean retry;
    public final String accountId;
    public final long revision;
    public final long sequence;
    public final String storeId;
    public final PrintSession listener;
    public final ReplyProxyPeer callback;
    public final JSONObject params;
    public final String action;
    public final LabelPrinterBridge service;
    public PrintJobTask(LabelPrinterBridge service, long jobId, String deviceAddress, boolean retry, String accountId, long revision, long sequence, String storeId, String action, JSONObject params, ReplyProxyPeer callback, PrintSession listener) {
        this.service = service;
        this.jobId = jobId;
        this.deviceAddress = deviceAddress;
        this.retry = retry;
        this.accountId = accountId;
        this.revision = revision;
        this.sequence = sequence;
        this.storeId = storeId;
        this.action = action;
        this.params = params;
        this.callback = callback;
        this.listener = listener;
    }
    @Override public void run() {
        try {
            LocalGateway gateway = new LocalGateway(service.baseUrl);
            PrintRequest request = new PrintRequest(service, jobId, deviceAddress, retry, accountId, revision, sequence, storeId, gateway);
            if (action.equals("confirm_output")) {
                // confirm_output needs exactly seven params and an Integer confirmed_copies. It
                // also needs a recovery authority for this same store and a job and device that
                // are still authorized.
                if (params.length() != 7 || !(params.opt("confirmed_copies") instanceof Integer) || service.recoveryAuthority == null || !storeId.equals(service.recoveryAuthority.resourceId) || !service.isAuthorized(jobId, deviceAddress)) {
                    throw new SecurityException("请先核对本手机发送的价签");
                }
                if (service.labelDb == null) {
                    throw new SecurityException("本手机没有这份发送记录");
                }
                // The receipt is stored locally before any sync, so a failed sync still leaves it
                // recorded.
                service.labelDb.confirmPaperReceipt(service.recoveryAuthority.scopeId, params.getString("confirmation_id"), params.getString("job_id"), params.getString("item_id"), params.getInt("confirmed_copies"));
                JSONObject result_payload = new JSONObject().put("confirmation_recorded", true).put("confirmation_sync_pending", true);
                // Any failure here, whether scope fetch, changed scope or sync, is swallowed. It
                // leaves confirmation_sync_pending true, and the reply is still posted.
                try {
                    AuthorizedScope current_authority = AuthorizedScope.parse(storeId, request.dispatch("scope", new JSONObject()));
                    if (!current_authority.scopeId.equals(service.recoveryAuthority.scopeId)) {
                        throw new SecurityException("人员或门店已变化");
                    }
                    LabelPrinter label_store = new LabelPrinter(service.labelDb, request, null);
                    label_store.syncPendingRecords(current_authority);
                    result_payload.put("confirmation_sync_pending", false);
                } catch (Exception ignored) {
                }
                service.mainHandler.post(new DeferredCallback(service, jobId, deviceAddress, callback, accountId, result_payload, 0));
                return;
            }
            AuthorizedScope authority = null;
            // The prefetched authority is reused only for an authorized retry whose accountId
            // matches recoveryId. Otherwise scope is fetched fresh.
            if (retry && service.isAuthorized(jobId, deviceAddress) && accountId.equals(service.recoveryId)) {
                authority = LabelPrinterBridge.takePrefetchedAuthority(listener);
            }
            if (authority == null) {
                authority = AuthorizedScope.parse(storeId, request.dispatch("scope", new JSONObject()));
            }
            // The job must still be authorized. With a database, the session epoch must still
            // equal revision, and a retry must match recoveryId. If any check fails, no reply is
            // posted and only retry cleanup runs.
            if (service.isAuthorized(jobId, deviceAddress) && (!service.hasDatabase || (service.sessionStore != null && service.sessionStore.currentEpoch() == revision)) && (!retry || accountId.equals(service.recoveryId))) {
                service.resourceSnapshot = revision;
                service.recoveryAuthority = authority;
                service.printerManager.bindProduct(authority.scopeId, authority.resourceId);
                if (action.equals("print_job") || action.equals("print_editor_job") || action.equals("print_status")) {
                    // These print actions take exactly four params. Any extra field is rejected.
                    if (params.length() != 4) {
                        throw new SecurityException("原生打印只接受任务编号和门店编号");
                    }
                    if (service.labelDb == null) {
                        // The label database is created lazily on the first print action and then
                        // kept on the service.
                        LocalPosDatabase label_db = new LocalPosDatabase(service.activity.getApplicationContext(), "example_label_delivery_v1.db", null, 1, 3);
                        label_db.getWritableDatabase();
                        service.labelDb = label_db;
                        // Intents still open from an earlier run end as uncertain
                        synchronized (label_db) {
                            label_db.getWritableDatabase().execSQL("UPDATE label_intents SET state='RESULT',outcome='uncertain',detail='{\"reason\":\"phone_restart\"}' WHERE state='INTENT'");
                        }
                    }
                    LabelPrinter labels = new LabelPrinter(service.labelDb, request, new RequestDispatcher(service, 1));
                    PageIdentityCheck page_check = new PageIdentityCheck(service, jobId, deviceAddress);
                    // print_status falls through to fetchJob.
                    JSONObject result_payload = action.equals("print_editor_job") ? labels.saveEditorJob(params.getString("job_id"), authority, page_check) : (action.equals("print_job") ? labels.printJob(params.getString("job_id"), authority, page_check) : labels.fetchJob(params.getString("job_id"), authority, page_check));
                    service.mainHandler.post(new DeferredCallback(service, jobId, deviceAddress, callback, accountId, result_payload, 1));
                } else {
                    // All other actions are handed on to PrintTask on the main thread.
                    service.mainHandler.post(new PrintTask(service, jobId, deviceAddress, retry, accountId, revision, sequence, action, params, callback));
                }
            }
        } catch (Exception error) {
            // Every exception, including the SecurityExceptions above, is reported to the
            // callback.
            service.mainHandler.post(new ErrorReporter(service, jobId, deviceAddress, callback, accountId, error, 0));
        } finally {
            // A retried job always posts its cleanup, whatever the outcome
            if (retry) {
                service.mainHandler.post(new CleanupRunnable(service, 5));
            }
        }
    }
}
