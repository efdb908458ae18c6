/*
 * When the checks pass, the task works out which Bluetooth permissions the action needs. It then
 * either runs a LabelCommandTask at once or parks the request behind a system prompt, using the
 * owner's onPermissionGranted and onPermissionDenied slots. A failed check ends the task with no
 * reply, while any exception after the checks becomes an error reply. Only one prompt can be
 * pending at a time.
 */
package app.bridge;

import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;

import java.util.ArrayList;

import org.json.JSONObject;

import app.boundary.ReplyProxyPeer;

/**
 * Runs one label command after re-checking the page, request, epoch and deadline captured at
 * request time.
 */
public final class PrintTask implements Runnable {
    public final LabelPrinterBridge owner;
    public final long generation;
    public final String cookie;
    public final boolean requireAccount;
    public final String requestId;
    public final long epoch;
    public final long deadline;
    public final String action;
    public final JSONObject payload;
    public final ReplyProxyPeer callback;

    public PrintTask(LabelPrinterBridge owner, long generation, String cookie, boolean requireAccount, String requestId, long epoch, long deadline, String action, JSONObject payload, ReplyProxyPeer callback) {
        this.owner = owner;
        this.generation = generation;
        this.cookie = cookie;
        this.requireAccount = requireAccount;
        this.requestId = requestId;
        this.epoch = epoch;
        this.deadline = deadline;
        this.action = action;
        this.payload = payload;
        this.callback = callback;
    }

    @Override
    public final void run() {
        check_account:
        {
            if (owner.isAuthorized(generation, cookie)) {
                if (requireAccount) {
                    // requestId must be non-null whenever requireAccount is true, and the task is
                    // dropped once the owner's recoveryId names a different request.
                    if (!requestId.equals(owner.recoveryId)) {
                        break check_account;
                    }
                    if (owner.hasDatabase) {
                        DeviceBindingBridge store = owner.sessionStore;
                        // With a database, a missing store counts as a changed epoch; without one,
                        // only the elapsedRealtime deadline is checked.
                        if (store == null || store.currentEpoch() != epoch) {
                            break check_account;
                        }
                        if (SystemClock.elapsedRealtime() > deadline) {
                            break check_account;
                        }
                    } else if (SystemClock.elapsedRealtime() > deadline) {
                        break check_account;
                    }
                }
                try {
                    LabelCommandTask commandTask = new LabelCommandTask(owner, generation, cookie, action, payload, requestId, epoch, deadline, callback);
                    boolean isScan = action.equals("label_scan");
                    // Only scanning, connecting and account-bound commands need permissions; any
                    // other action gets an empty list and runs at once.
                    String[] requiredPerms = (isScan || requireAccount || action.equals("label_connect") || action.equals("label_connect_saved"))
                            ? PrinterConnectionManager.requiredPermissions(Build.VERSION.SDK_INT, isScan)
                            : new String[0];
                    ArrayList<String> missingPerms = new ArrayList<>();
                    for (String perm : requiredPerms) {
                        if (owner.activity.checkSelfPermission(perm) != PackageManager.PERMISSION_GRANTED) {
                            missingPerms.add(perm);
                        }
                    }
                    // An account-bound request never prompts and fails immediately instead of
                    // resuming later.
                    if (requireAccount && !missingPerms.isEmpty()) {
                        throw new SecurityException("蓝牙权限已关闭");
                    }
                    if (missingPerms.isEmpty()) {
                        commandTask.run();
                    } else if (owner.onPermissionGranted != null) {
                        throw new IllegalStateException("请先完成蓝牙权限选择");
                    } else {
                        // Resumed or rejected once the permission result arrives
                        owner.onPermissionGranted = new DeferredCallback(owner, generation, cookie, requestId, payload, callback, 2);
                        owner.onPermissionDenied = new PermissionDeniedNotifier(owner, callback, requestId, 1);
                        owner.activity.requestPermissions(missingPerms.toArray(new String[0]), 7821);
                    }
                } catch (Exception e) {
                    // commandTask.run executes on this thread, so any exception it throws also
                    // ends up here as an error reply.
                    owner.respond(callback, requestId, null, e.getMessage());
                }
            }
        }
    }
}
