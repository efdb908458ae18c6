/*
 * Runs one activity task selected by mode: cases 0 to 12 plus a default for any other value. The
 * tasks cover app updates, tearing down the builtin printer, recreation, notices and permission
 * requests. Several modes start a chain. Mode 10 starts a thread running mode 5, which fetches the
 * latest release and posts UpdateTask, or posts mode 9 on failure to reset updateCheckStarted.
 * Mode 4 posts mode 7 to the UI thread to recreate the activity.
 */
package app.bridge;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import com.jalvalia.mobile.MainActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public final class MainTask implements Runnable {
    public final int mode;
    public final MainActivity activity;

    public MainTask(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                MainActivity activity = this.activity;
                // downloadGuard is cleared in finally, so it is released after success and after
                // failure.
                AtomicBoolean downloadGuard = activity.downloadGuard;
                try {
                    File file = activity.loadVerifiedPendingUpdate();
                    if (file == null) {
                        throw new IllegalStateException("\u5b89\u88c5\u5305\u5c1a\u672a\u5c31\u7eea\uff0c\u8bf7\u91cd\u65b0\u4e0b\u8f7d");
                    }
                    // The expected version code comes from the pending-update preferences and is 0
                    // when none is stored.
                    activity.verifyApkIdentity(file, activity.getSharedPreferences("jalvalia-pending-update", Context.MODE_PRIVATE).getInt("version_code", 0));
                    LocalPosDatabase.verifyLegacyDatabase(activity);
                    String requestId = activity.getSharedPreferences("jalvalia-pending-update", Context.MODE_PRIVATE).getString("request_id", "");
                    // The stored request_id, or "" when absent, is handed to CallbackTask kind 1
                    // on the UI thread.
                    activity.runOnUiThread(new CallbackTask(activity, file, requestId, 1));
                }
                catch (Exception e) {
                    // Any failure while loading, verifying or checking the database reports state
                    // failed at progress 0 of 1, with the exception message appended.
                    activity.reportProgress("failed", 0L, 1L, "\u66f4\u65b0\u672a\u5b89\u88c5\uff1a" + e.getMessage());
                }
                finally {
                    downloadGuard.set(false);
                }
                return;
            }
            case 1: {
                MainActivity activity = this.activity;
                try {
                    activity.storageCleaner.cleanupUpdates();
                }
                catch (Exception e) {
                    // Cleanup failures are only logged; nothing is reported to the user.
                    Log.w("Acme", "Old update cleanup deferred");
                }
                return;
            }
            case 2: {
                this.activity.checkForUpdates(false);
                return;
            }
            case 3: {
                MainActivity activity = this.activity;
                LabelPrinterBridge bridge = activity.labelPrinterBridge;
                if (bridge != null) {
                    bridge.bridge.cancelDiscovery();
                    String machineKind;
                    PrinterConnectionManager printerManager = bridge.printerManager;
                    // The connection is read under the manager's lock. Any connection that is not
                    // a BluetoothPrinter yields "", so nothing is cancelled.
                    synchronized (printerManager) {
                        ConnectionCloser holder = printerManager.connection;
                        if (holder instanceof BluetoothPrinter) {
                            machineKind = ((BluetoothPrinter)holder).sunmiBuiltin ? "sunmi_builtin_58" : "standard_label";
                        } else {
                            machineKind = "";
                        }
                    }
                    // Only a builtin session is torn down. Standard label printers and the
                    // no-connection case leave the bridge unchanged.
                    if ("sunmi_builtin_58".equals(machineKind)) {
                        ++bridge.requestGeneration;
                        bridge.labelSession = null;
                        bridge.recoveryAuthority = null;
                        bridge.printerManager.cancel();
                    }
                }
                return;
            }
            case 4: {
                MainActivity activity = this.activity;
                activity.runOnUiThread(new MainTask(activity, 7));
                return;
            }
            case 5: {
                MainActivity activity = this.activity;
                try {
                    // Runs on the thread started by mode 10. Success posts UpdateTask kind 1 and
                    // any exception posts mode 9, so updateCheckStarted is reset either way.
                    ReleaseInfo info = MainActivity.fetchLatestRelease();
                    activity.runOnUiThread(new UpdateTask(activity, info, 1));
                }
                catch (Exception e) {
                    activity.runOnUiThread(new MainTask(activity, 9));
                }
                return;
            }
            case 6: {
                MainActivity activity = this.activity;
                JSONObject json = activity.lastUpdateProgress;
                if (json == null) {
                    return;
                }
                // A missing state reads as "".
                String stringValue = json.optString("state", "");
                SharedPreferences prefs = activity.getSharedPreferences("jalvalia-pending-update", Context.MODE_PRIVATE);
                String readyRequestId = prefs.getString("request_id", "");
                // ready and permission states are dispatched only while a non-empty request_id is
                // stored. For example, state ready with request_id "" returns without dispatch;
                // every other state is dispatched.
                if ("ready".equals(stringValue) || "permission".equals(stringValue)) {
                    if (readyRequestId == null || readyRequestId.isEmpty()) {
                        return;
                    }
                }
                activity.dispatchUpdateProgress(json);
                return;
            }
            case 7: {
                MainActivity activity = this.activity;
                if (activity.isActivityAlive()) {
                    activity.recreate();
                }
                return;
            }
            case 8: {
                this.activity.showNotice("\u66f4\u65b0\u4e0b\u8f7d\u5931\u8d25\uff0c\u65e7\u7248\u672c\u4e0d\u53d7\u5f71\u54cd", Toast.LENGTH_LONG, true);
                return;
            }
            case 9: {
                MainActivity activity = this.activity;
                // Resetting the flag lets mode 10 start a new check.
                activity.updateCheckStarted = false;
                activity.reportProgress("failed", 0L, 1L, "\u65e0\u6cd5\u8bfb\u53d6\u6700\u65b0\u5b89\u88c5\u5305\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5");
                // The failed progress is always reported, but the notice appears only while the
                // activity is alive and resumed.
                if (activity.isActivityAlive() && activity.resumed) {
                    activity.showNotice("\u65e0\u6cd5\u8bfb\u53d6\u6700\u65b0\u5b89\u88c5\u5305\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5", Toast.LENGTH_LONG, true);
                }
                return;
            }
            case 10: {
                MainActivity activity = this.activity;
                if (!activity.isActivityAlive()) {
                    return;
                }
                // While a check is running, a second request only reports failed progress and does
                // not start another fetch.
                if (activity.updateCheckStarted) {
                    activity.reportProgress("failed", 0L, 1L, "\u7248\u672c\u6b63\u5728\u68c0\u67e5\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5");
                } else {
                    // The flag is set before the thread starts, so the next request sees it at
                    // once.
                    activity.updateCheckStarted = true;
                    new Thread(new MainTask(activity, 5), "acme-update-direct-download").start();
                }
                return;
            }
            case 11: {
                this.activity.startInstallCheck();
                return;
            }
            case 12: {
                MainActivity activity = this.activity;
                // The negative button has no listener and only closes the dialog. The positive
                // button uses DialogClickListener action 3, which takes its default text-to-speech
                // path.
                activity.createDialog(new AlertDialog.Builder(activity).setTitle("\u897f\u73ed\u7259\u8bed\u8bed\u97f3\u5305").setMessage("\u8bed\u97f3\u5305\u4e0d\u4f1a\u653e\u8fdb\u57fa\u7840\u5b89\u88c5\u5305\u3002\u70b9\u51fb\u201c\u4e0b\u8f7d\u6216\u7ba1\u7406\u201d\u540e\uff0c\u8bf7\u9009\u62e9\u897f\u73ed\u7259\u8bed\uff08\u963f\u6839\u5ef7\uff09\uff1b\u4e0b\u8f7d\u4e00\u6b21\u540e\uff0c\u65ad\u7f51\u4e5f\u53ef\u4ee5\u7ee7\u7eed\u64ad\u62a5\u91d1\u989d\u3002").setNegativeButton("\u6682\u4e0d\u4e0b\u8f7d", null).setPositiveButton("\u4e0b\u8f7d\u6216\u7ba1\u7406", new DialogClickListener(activity, 3)));
                return;
            }
            default: {
                // Request the Wi-Fi and location permissions that are still missing, only once.
                MainActivity activity = this.activity;
                // Returns early when a request was already made or the activity is gone.
                if (activity.locationPermissionRequested || !activity.isActivityAlive()) {
                    return;
                }
                // NEARBY_WIFI_DEVICES exists only from API 33, so below that it counts as allowed.
                boolean newPermissionRequired = Build.VERSION.SDK_INT >= 33;
                boolean newPermissionAllowed = !newPermissionRequired || activity.checkSelfPermission("android.permission.NEARBY_WIFI_DEVICES") == PackageManager.PERMISSION_GRANTED;
                boolean locationPermissionAllowed = activity.checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED;
                ArrayList<String> missingPermissions = new ArrayList<>();
                if (newPermissionRequired && !newPermissionAllowed) {
                    missingPermissions.add("android.permission.NEARBY_WIFI_DEVICES");
                }
                // Without fine location, both the coarse and fine permissions are requested
                // together.
                if (!locationPermissionAllowed) {
                    missingPermissions.add("android.permission.ACCESS_COARSE_LOCATION");
                    missingPermissions.add("android.permission.ACCESS_FINE_LOCATION");
                }
                String[] arr = missingPermissions.toArray(new String[0]);
                // With nothing missing, the flag stays false and a later run checks again.
                if (arr.length == 0) {
                    return;
                }
                activity.locationPermissionRequested = true;
                // 4203 is the request code that identifies this request in the activity's
                // permission result.
                activity.requestPermissions(arr, 4203);
                return;
            }
        }
    }
}
