/*
 * Runs one of five deferred UI or scanner actions, chosen by mode, and reads its three untyped
 * slots (target, value, extra) with different casts for each mode. Mode 0 runs a progress script
 * in the web view, mode 1 opens the system package installer for a downloaded update or asks for
 * install permission first, mode 2 fires a consumer at most once through a shared flag, and mode 3
 * restarts the scanner. Any other mode, including the 4 set by the scan constructor, checks a
 * hardware scan result and forwards it to the page. Most modes first check that the state they
 * captured is still current, and return quietly if it is not.
 */
package app.bridge;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import app.boundary.PrinterService;

import com.jalvalia.mobile.ApkFileProvider;
import com.jalvalia.mobile.MainActivity;

import java.io.File;
import java.util.Locale;
import java.util.function.Consumer;

import org.json.JSONObject;

public final class CallbackTask implements Runnable {
    public final int mode;
    public final Object target;
    public final Object value;
    public final Object extra;

    /**
     * Builds a scan-delivery task; mode 4 has no case of its own, so it takes the default branch.
     */
    public CallbackTask(GuardedCallback callback, String value, String format) {
        this.mode = 4;
        this.target = callback;
        this.value = value;
        this.extra = format;
    }

    /**
     * Takes extra before value, the reverse of the field order, so callers must pass arguments in
     * this order.
     */
    public CallbackTask(Object target, Object extra, Object value, int mode) {
        this.mode = mode;
        this.target = target;
        this.extra = extra;
        this.value = value;
    }

    @Override public void run() {
        switch (this.mode) {
            case 0: {
                MainActivity activity = (MainActivity) this.target;
                JSONObject progress = (JSONObject) this.extra;
                String script = (String) this.value;
                // Compares by identity, so once a newer progress object replaces
                // lastUpdateProgress, scripts queued for the old one are dropped.
                if (!activity.isActivityAlive() || activity.webView == null
                        || activity.lastUpdateProgress != progress) {
                    return;
                }
                activity.webView.evaluateJavascript(script, null);
                return;
            }
            case 1: {
                MainActivity activity = (MainActivity) this.target;
                File file = (File) this.extra;
                String requestId = (String) this.value;
                if (!activity.isActivityAlive() || requestId.isEmpty()) return;
                SharedPreferences prefs = activity.getSharedPreferences("jalvalia-pending-update", Context.MODE_PRIVATE);
                // Runs the install only for the request id still stored in preferences; an empty
                // id was rejected above, so a missing stored id, which reads as "", can never
                // match.
                if (!requestId.equals(prefs.getString("request_id", ""))) return;
                // While the activity is paused, the file is kept and flagged as pending so the
                // install can run later.
                if (!activity.resumed) {
                    activity.pendingUpdateFile = file;
                    activity.installPending = true;
                    return;
                }
                activity.installPending = false;
                if (!activity.getPackageManager().canRequestPackageInstalls()) {
                    // If a permission dialog for this same request is already showing, a repeated
                    // call does nothing rather than stacking a second dialog.
                    if (requestId.equals(activity.installRequestId)
                            && activity.lastDialog != null && activity.lastDialog.isShowing()) {
                        return;
                    }
                    if (activity.lastDialog != null) activity.lastDialog.dismiss();
                    activity.pendingUpdateFile = file;
                    activity.installPending = true;
                    activity.reportProgress("permission", 1, 1, "请允许Acme安装更新，然后返回软件继续。");
                    activity.installRequestId = requestId;
                    activity.lastDialog = activity.createDialog(new AlertDialog.Builder(activity)
                            .setTitle("允许安装更新")
                            .setMessage("请在下一页允许Acme安装更新。返回软件后会继续打开安装确认。")
                            .setOnCancelListener(new DialogCancelListener(activity))
                            .setNegativeButton("取消", new DialogClickListener(activity, 1))
                            .setPositiveButton("前往设置", new DialogClickListener(activity, 2)));
                    return;
                }
                if (activity.lastDialog != null) activity.lastDialog.dismiss();
                try {
                    // Exposes the file as a content URI under the "updates" root; the read-grant
                    // flag lets the installer open it.
                    Uri uri = ApkFileProvider.uriForFile(activity, "updates", file);
                    Intent install = new Intent(Intent.ACTION_VIEW)
                            .setDataAndType(uri, "application/vnd.android.package-archive")
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    activity.startActivity(install);
                    // Pending state is cleared only after startActivity returns; if it throws, the
                    // file and flags stay set.
                    activity.clearPendingUpdate();
                } catch (Exception ex) {
                    activity.showNotice("无法打开系统安装界面", Toast.LENGTH_LONG, true);
                }
                return;
            }
            case 2: {
                // Tasks built with the same boolean array share one flag, so the consumer runs
                // only for the first of them to run; every later task sees true and returns.
                boolean[] handled = (boolean[]) this.target;
                if (handled[0]) return;
                handled[0] = true;
                ((Consumer<Integer>) this.extra).accept((Integer) this.value);
                return;
            }
            case 3: {
                ScannerBridge bridge = (ScannerBridge) this.target;
                // An identity check: if pendingImages has been replaced since this task was
                // queued, the task is stale and skipped.
                if (bridge.pendingImages == (PrinterService) this.extra) {
                    Log.i("AcmeSunmiScan", "QR policy verified enabled=" + bridge.saving);
                    bridge.initScanner((GuardedCallback) this.value, (PrinterService) this.extra, true);
                }
                return;
            }
            default: {
                GuardedCallback callback = (GuardedCallback) this.target;
                String value = (String) this.value;
                String format = (String) this.extra;
                ScanController controller = callback.owner;
                // The callback's captured generation counters must still equal the controller's,
                // and the controller must be fully ready, or the scan is dropped without a notice.
                if (callback.generation != controller.generation
                        || callback.stopGeneration != controller.stopGeneration
                        || !controller.enabled || !controller.ready
                        || !controller.modelKnown || !controller.connected
                        || controller.pendingStop) {
                    return;
                }
                // Rejects null, empty, or values over 4096 characters; the notice appears only
                // when the activity is resumed and the page check passes.
                if (value == null || value.isEmpty() || value.length() > 4096) {
                    if (((MainActivity) controller.sink.activity).resumed
                            && MainActivity.isTrustedWebPage((MainActivity) controller.sink.activity)) {
                        ((MainActivity) controller.sink.activity).showNotice("扫码内容无效，请重新扫描", Toast.LENGTH_SHORT, false);
                    }
                    return;
                }
                // Upper-cases the format and removes everything except A to Z and 0 to 9:
                // "Code-128" becomes "CODE128" and "qr_code" becomes "QRCODE". A null format
                // becomes "", which then fails the symbology list.
                String normalized = format == null ? "" : format
                        .toUpperCase(Locale.ROOT).replaceAll("[^A-Z0-9]", "");
                boolean qrCode = normalized.equals("QR") || normalized.equals("QRCODE");
                // A QR result is passed on only when fallbackEnabled is set.
                if (qrCode && !controller.fallbackEnabled) return;
                if (!qrCode) {
                    // Only known barcode symbologies are forwarded to the page.
                    switch (normalized) {
                        case "CODE39":
                        case "CODE128":
                        case "GS1128":
                        case "CODABAR":
                        case "ITF14":
                        case "INTERLEAVED2OF5":
                        case "I25":
                        case "ITF":
                        case "INDUSTRIAL2OF5":
                        case "CODE11":
                        case "MSI":
                        case "MSIPLESSEY":
                        case "CODE93":
                        case "SUNMIFILTERED":
                        case "EAN8":
                        case "EAN13":
                        case "UPCA":
                        case "UPCE":
                        case "UPCE0":
                        case "UPCE1":
                        case "GS1DATABAR":
                        case "DATABAR":
                            break;
                        default:
                            if (((MainActivity) controller.sink.activity).resumed
                                    && MainActivity.isTrustedWebPage((MainActivity) controller.sink.activity)) {
                                ((MainActivity) controller.sink.activity).showNotice("无法确认扫码类型，请重新扫描商品条形码",
                                        0, false);
                            }
                            return;
                    }
                }
                // Set before delivery and even when the page is not shown, so the guard above
                // rejects further scans on this controller while it stays set.
                controller.pendingStop = true;
                if (((MainActivity) controller.sink.activity).resumed
                        && MainActivity.isTrustedWebPage((MainActivity) controller.sink.activity)) {
                    try {
                        // The payload keeps the caller's original format, not the normalized one;
                        // JSONObject escapes the value, so it goes into the script as a literal.
                        JSONObject payload = new JSONObject()
                                .put("value", value).put("format", format);
                        ((MainActivity) controller.sink.activity).webView.evaluateJavascript(
                                "window.JalvaliaSunmiHandheld && window.JalvaliaSunmiHandheld" +
                                ".receiveHardwareScan(" + payload + ");", null);
                    } catch (Exception ignored) { /* Best effort only. */ }
                }
                return;
            }
        }
    }
}
