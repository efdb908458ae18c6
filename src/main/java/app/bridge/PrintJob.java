/*
 * Runs one of three bridge jobs, chosen by the constructor that built it and stored in kind. Kind
 * 0 serves a CheckoutSession receipt request: prepare only opens a session, and preview renders a
 * PNG. Any other action records the send in the database, streams raster bytes to a bonded
 * built-in printer over Bluetooth, and records SENT, UNCERTAIN or FAILED. Kind 1 fetches an
 * account scope on the calling thread and posts a kind 2 job to the main handler. Kind 2 checks
 * authorization, binds the product, and runs a BridgeTask either at once or after a permission
 * prompt.
 */
package app.bridge;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;

import app.boundary.PrinterService;
import app.boundary.ReplyProxyPeer;

import com.jalvalia.mobile.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.UUID;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PrintJob implements Runnable {
    /**
     * Selects the branch in run: 0 for the CheckoutSession constructor, 2 for the first
     * LabelPrinterBridge constructor and 1 for the second.
     */
    public final int kind;
    public final Object owner;
    public final JSONObject data;
    public final ReplyProxyPeer callback;
    public final String requestId;
    public final String action;
    public final String resourceId;
    /**
     * Holds a String for kinds 0 and 1 and a JSONObject for kind 2, and run casts it back
     * accordingly.
     */
    public final Object extra;
    public final long timestamp;

    public PrintJob(CheckoutSession owner, JSONObject data, ReplyProxyPeer callback, String requestId, String action, String resourceId, String extra, long timestamp) {
        this.kind = 0;
        this.owner = owner;
        this.data = data;
        this.callback = callback;
        this.requestId = requestId;
        this.action = action;
        this.resourceId = resourceId;
        this.extra = extra;
        this.timestamp = timestamp;
    }

    /**
     * Kind 1 calls this constructor from run, passing its values in a different order from the
     * field names.
     */
    public PrintJob(LabelPrinterBridge owner, long timestamp, String requestId, JSONObject data, String action, JSONObject extra, ReplyProxyPeer callback, String resourceId) {
        this.kind = 2;
        this.owner = owner;
        this.timestamp = timestamp;
        this.requestId = requestId;
        this.data = data;
        this.action = action;
        this.extra = extra;
        this.callback = callback;
        this.resourceId = resourceId;
    }

    public PrintJob(LabelPrinterBridge owner, String requestId, String action, long timestamp, String resourceId, JSONObject data, ReplyProxyPeer callback, String extra) {
        this.kind = 1;
        this.owner = owner;
        this.requestId = requestId;
        this.action = action;
        this.timestamp = timestamp;
        this.resourceId = resourceId;
        this.data = data;
        this.callback = callback;
        this.extra = extra;
    }

    @Override
    public final void run() {
        // Any throwable, checked or not, leaves run through rethrow, because Runnable.run cannot
        // declare checked exceptions.
        try {
            switch (kind) {
                case 0: {
                    CheckoutSession outer = (CheckoutSession) owner;
                    String extra = (String) this.extra;
                    long timestampMs = this.timestamp;
                    // Filled in just before beginOutputSend. The catch reads them only when inserted is
                    // true.
                    String printKey = "";
                    String receiptNo = "";
                    boolean inserted = false;
                    // Set before each write, so a failure after that is reported as possibly printed
                    boolean written = false;
                    // Declared outside the try so that finally can recycle the bitmap, cancel the
                    // watchdog and close the socket on every exit, early returns included.
                    PrinterService rendered = null;
                    BluetoothSocket bluetoothSocket = null;
                    Future<?> future = null;
                    try {
                        // Rechecked with the same timestamp and extra before each stage and
                        // between write chunks.
                        outer.verifyPageState(timestampMs, extra);
                        // prepare only opens the session and replies ready, without reading or
                        // rendering any receipt.
                        if (action.equals("prepare")) {
                            outer.requestSession(resourceId, extra, timestampMs);
                            outer.postResult(callback, requestId, new JSONObject().put("ready", true), null);
                            return;
                        }
                        JSONObject receipt = data.getJSONObject("receipt");
                        // A receipt whose resource_id differs from the request's resourceId is
                        // refused before rendering, and because inserted is still false, no
                        // database record is finished.
                        if (!resourceId.equals(receipt.optString("resource_id"))) {
                            throw new SecurityException("小票不属于所选商品数据库");
                        }
                        ReceiptFormat.validateTicket(receipt);
                        // Hashed from the receipt as received, before reprint is added to the
                        // copy, so a reprint of unchanged content gives the same hash.
                        String contentHash = CheckoutSession.sha256Hex(receipt.toString());
                        String id = receipt.getString("id");
                        boolean reprint = data.optBoolean("reprint");
                        // Parsing the text again gives an independent copy, so putting reprint
                        // does not alter the request's own receipt object.
                        JSONObject ticketObj = new JSONObject(receipt.toString());
                        if (reprint) {
                            ticketObj.put("reprint", true);
                        }
                        rendered = ReceiptFormat.buildTicket(ticketObj);
                        outer.verifyPageState(timestampMs, extra);
                        // Preview returns the Base64 PNG with the operations list, and returning
                        // here still runs finally, which recycles the bitmap.
                        if (action.equals("preview")) {
                            JSONObject preview = new JSONObject();
                            ByteArrayOutputStream stream = new ByteArrayOutputStream();
                            ((Bitmap) rendered.target).compress(Bitmap.CompressFormat.PNG, 100, stream);
                            outer.postResult(callback, requestId, preview.put("png_base64", Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP)).put("width", 464).put("height", ((Bitmap) rendered.target).getHeight()).put("operations", (JSONArray) rendered.output), null);
                            return;
                        }
                        outer.requestSession(resourceId, extra, timestampMs);
                        outer.verifyPageState(timestampMs, extra);
                        // The newline separator keeps pairs such as "ab" plus "c" and "a" plus
                        // "bc" from producing the same key.
                        printKey = CheckoutSession.sha256Hex(resourceId + "\n" + extra);
                        receiptNo = id;
                        // A false result means the send was refused as a duplicate, so nothing
                        // prints and the caller gets duplicate true. Once this returns true, every
                        // later failure has to finish the record, which the catch does.
                        inserted = outer.dbHelper.beginOutputSend(printKey, id, contentHash, reprint);
                        if (!inserted) {
                            outer.postResult(callback, requestId, new JSONObject().put("duplicate", true), null);
                            return;
                        }
                        // The raster bytes are built before the lock is taken, so the lock covers
                        // only the device work.
                        byte[] bytes = ReceiptFormat.toRasterBytes(((Bitmap) rendered.target).getHeight(), rendered.toPackedBits());
                        // Only one job may talk to the built-in printer at a time
                        synchronized (BackupSupport.BINDING_LOCK) {
                            outer.verifyPageState(timestampMs, extra);
                            // Runs a TaskCallable on the main thread and waits up to 3 s for its
                            // Boolean. A failed post or a false result aborts as busy, and a
                            // timeout reaches the catch as an exception.
                            FutureTask task = new FutureTask(new TaskCallable(outer, 0));
                            if (!outer.mainHandler.post(task) || !(Boolean) task.get(3L, TimeUnit.SECONDS)) {
                                throw new IllegalStateException("内置打印机正忙，请稍候");
                            }
                            // From API 31 the BLUETOOTH_CONNECT runtime permission is required.
                            // Failing here happens before any write, so the record becomes FAILED.
                            if (Build.VERSION.SDK_INT >= 31 && outer.activity.checkSelfPermission("android.permission.BLUETOOTH_CONNECT") != PackageManager.PERMISSION_GRANTED) {
                                throw new SecurityException("蓝牙连接权限已关闭，小票尚未发送");
                            }
                            BluetoothManager manager = (BluetoothManager) outer.activity.getSystemService("bluetooth");
                            BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
                            if (adapter == null || !adapter.isEnabled()) {
                                throw new IllegalStateException("请先开启商米蓝牙");
                            }
                            // Exactly one bonded device must match. State 12 is
                            // BluetoothDevice.BOND_BONDED, the host must pass isSunmiDevice, the
                            // name must be InnerPrinter, and the address must equal the fixed one
                            // with case ignored. No match aborts, and so does a second match.
                            Iterator<BluetoothDevice> it = adapter.getBondedDevices().iterator();
                            BluetoothDevice bluetoothDevice = null;
                            while (it.hasNext()) {
                                BluetoothDevice connectDevice = it.next();
                                String name = connectDevice.getName();
                                String address = connectDevice.getAddress();
                                int bondState = connectDevice.getBondState();
                                if (bondState == 12 && BackupSupport.isSunmiDevice() && "InnerPrinter".equals(name) && "00:11:22:33:44:55".equalsIgnoreCase(address)) {
                                    if (bluetoothDevice != null) {
                                        throw new SecurityException("内置打印机身份不唯一");
                                    }
                                    bluetoothDevice = connectDevice;
                                }
                            }
                            if (bluetoothDevice == null) {
                                throw new IllegalStateException("未找到已配对的商米内置打印机 InnerPrinter");
                            }
                            // Discovery is cancelled only when the call is allowed, because from
                            // API 31 it needs BLUETOOTH_SCAN.
                            if (Build.VERSION.SDK_INT < 31 || outer.activity.checkSelfPermission("android.permission.BLUETOOTH_SCAN") == PackageManager.PERMISSION_GRANTED) {
                                adapter.cancelDiscovery();
                            }
                            bluetoothSocket = bluetoothDevice.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805f9b34fb"));
                            // Published on the session so other code can reach the open socket,
                            // and finally clears it only if it still points to this one.
                            outer.socket = bluetoothSocket;
                            ScheduledExecutorService scheduler = outer.scheduler;
                            // Scheduled before the blocking connect and cancelled in finally, so
                            // it fires only if this job is still running 30 s later.
                            future = scheduler.schedule(new CleanupRunnable(bluetoothSocket, 0), 30L, TimeUnit.SECONDS);
                            bluetoothSocket.connect();
                            outer.verifyPageState(timestampMs, extra);
                            OutputStream outputStream = bluetoothSocket.getOutputStream();
                            int i = 0;
                            // Writes in 4096-byte chunks. For 10000 bytes it writes 4096 at 0 and
                            // 4096 at 4096, then Math.min gives 1808 at 8192, and i reaches 12288
                            // and ends the loop.
                            while (i < bytes.length) {
                                outer.verifyPageState(timestampMs, extra);
                                // Set before the write rather than after, because a write that
                                // throws may already have pushed bytes to the printer.
                                written = true;
                                outputStream.write(bytes, i, Math.min(4096, bytes.length - i));
                                i += 4096;
                            }
                            outputStream.flush();
                            outer.verifyPageState(timestampMs, extra);
                            // SENT is recorded only after the flush and a last page check. The
                            // reply still asks for paper confirmation, since a completed write
                            // does not prove the paper came out.
                            outer.dbHelper.finishLabelOutput(printKey, receiptNo, "SENT");
                            JSONObject result = new JSONObject().put("status", "sent").put("bytes_sent", bytes.length).put("requires_paper_confirmation", true).put("sample", receipt.optBoolean("sample")).put("width_dots", 384).put("height_dots", ((Bitmap) rendered.target).getHeight());
                            Log.i("ExampleReceipt", "Output sent: sample=" + receipt.optBoolean("sample") + ", bytes=" + bytes.length + ", height=" + ((Bitmap) rendered.target).getHeight());
                            outer.postResult(callback, requestId, result, null);
                            bluetoothSocket.close();
                            outer.socket = null;
                        }
                    } catch (Exception e) {
                        // Only a send that beginOutputSend accepted has a record to finish:
                        // UNCERTAIN if any write began, FAILED otherwise. A failure to record is
                        // ignored so the caller still gets the error.
                        if (inserted) {
                            try {
                                outer.dbHelper.finishLabelOutput(printKey, receiptNo, written ? "UNCERTAIN" : "FAILED");
                            } catch (Exception ignored) {
                            }
                        }
                        // The prefix depends on written, and an exception without a message gets a
                        // generic retry hint.
                        outer.postResult(callback, requestId, null, (written ? "小票可能已部分出纸，请核对后再补打：" : "小票尚未发送：") + (e.getMessage() == null ? "请核对设备连接后重试" : e.getMessage()));
                    } finally {
                        if (future != null) {
                            future.cancel(false);
                        }
                        if (bluetoothSocket != null) {
                            try {
                                bluetoothSocket.close();
                            } catch (Exception ignored) {
                            }
                        }
                        // Cleared only while it still holds this job's socket, so a socket stored
                        // by another job is left alone.
                        if (outer.socket == bluetoothSocket) {
                            outer.socket = null;
                        }
                        // rendered is set on every path that passed buildTicket, preview included,
                        // so its bitmap is freed on all of them.
                        if (rendered != null) {
                            ((Bitmap) rendered.target).recycle();
                        }
                    }
                    return;
                }
                case 1: {
                    // Kind 1 stores its values under other names: requestId holds the resource,
                    // action the cookie, resourceId the action and extra the reply id.
                    String resource = this.requestId;
                    String cookie = this.action;
                    long timestamp = this.timestamp;
                    String action = this.resourceId;
                    JSONObject data = this.data;
                    ReplyProxyPeer callback = this.callback;
                    String replyId = (String) this.extra;
                    LabelPrinterBridge client = (LabelPrinterBridge) owner;
                    Handler handler = client.mainHandler;
                    try {
                        // fetchAccountScope runs on this thread. The result or the error is then handed
                        // to the main handler.
                        JSONObject scope = client.fetchAccountScope(resource, cookie);
                        // Fills the kind 2 constructor by position. cookie lands in requestId,
                        // scope in data, action in action, data in extra, and replyId in
                        // resourceId.
                        handler.post(new PrintJob(client, timestamp, cookie, scope, action, data, callback, replyId));
                    } catch (Exception e) {
                        handler.post(new ErrorReporter(client, timestamp, cookie, callback, replyId, e, 2));
                    }
                    return;
                }
                default: {
                    // Reading the kind 2 layout: data is the fetched scope, extra is the caller's
                    // original data, resourceId is the reply id and requestId is the cookie.
                    JSONObject scope = this.data;
                    String action = this.action;
                    JSONObject resourceData = (JSONObject) this.extra;
                    ReplyProxyPeer printCallback = this.callback;
                    String replyId = this.resourceId;
                    LabelPrinterBridge authorizationContext = (LabelPrinterBridge) this.owner;
                    long requestTimestamp = this.timestamp;
                    String cookie = this.requestId;
                    // If the timestamp and cookie are no longer authorized, the job ends without
                    // sending any reply.
                    if (authorizationContext.isAuthorized(requestTimestamp, cookie)) {
                        try {
                            // getString throws when user_id or resource_id is missing, which lands
                            // in the catch with the invalid connection message.
                            authorizationContext.printerManager.bindProduct(scope.getString("user_id"), scope.getString("resource_id"));
                            BridgeTask bridgeTask = new BridgeTask(authorizationContext, requestTimestamp, cookie, action, resourceData, printCallback, replyId);
                            boolean scan = action.equals("scan");
                            // Only scan and connect need Bluetooth permissions. Other actions get
                            // an empty array, so missing stays empty and the task runs at once.
                            String[] permissions = !scan && !action.equals("connect") ? new String[0] : PrinterConnectionManager.requiredPermissions(Build.VERSION.SDK_INT, scan);
                            ArrayList<String> missing = new ArrayList<>();
                            MainActivity activity = authorizationContext.activity;
                            for (String permission : permissions) {
                                if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                                    missing.add(permission);
                                }
                            }
                            if (missing.isEmpty()) {
                                bridgeTask.run();
                                return;
                            }
                            // While a permission prompt is pending, a second request is refused
                            // instead of replacing the stored callbacks.
                            if (authorizationContext.onPermissionGranted != null) {
                                LabelPrinterBridge.respond(printCallback, replyId, null, "请先完成当前蓝牙权限选择");
                                return;
                            }
                            // onPermissionGranted resumes this job and onPermissionDenied reports a
                            // denial. Setting them makes the check above refuse later requests.
                            authorizationContext.onPermissionGranted = new DeferredCallback(authorizationContext, requestTimestamp, cookie, replyId, resourceData, printCallback, 3);
                            authorizationContext.onPermissionDenied = new PermissionDeniedNotifier(authorizationContext, printCallback, replyId, 0);
                            activity.requestPermissions(missing.toArray(new String[0]), 7821);
                            return;
                        } catch (Exception exception) {
                            LabelPrinterBridge.respond(printCallback, replyId, null, "打印机连接信息无效，请重新打开标签页");
                        }
                    }
                    return;
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
