/*
 * Runs one of several small jobs chosen by kind, each working on a target and argument cast to the
 * types that kind expects. The jobs cover a Bluetooth error relay, JPEG export to MediaStore and
 * its cancellation, a serial Bluetooth connect, a speech failure that moves on to the next
 * utterance, the WebView camera permission gate, standby guard cancellation, a send timeout, and a
 * one-shot completion. Several cases recheck closed, released or consumed flags before reporting,
 * so work that was shut down meanwhile ends quietly or as cancelled.
 */
package app.bridge;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.webkit.PermissionRequest;

import com.jalvalia.mobile.MainActivity;

import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

public final class TaskDispatcher implements Runnable {
    public final int kind;
    public final Object target;
    public final Object argument;
    /**
     * kind must match the object types passed in; a wrong pairing fails with a ClassCastException
     * only when run() executes.
     */
    public TaskDispatcher(Object target, Object argument, int kind) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }
    @Override public void run() {
        switch (kind) {
            case 0: {
                ((BleConnection) target).callback.onError((String) argument);
                break;
            }
            case 1: {
                RequestTicket ticket = (RequestTicket) argument;
                ScannerBridge bridge = (ScannerBridge) target;
                try {
                    // The JPEG is decoded before the consumed check, so bad base64 lands in the
                    // catch and is reported as an error unless the ticket was cancelled.
                    byte[] jpeg = ScannerBridge.decodeJpegBase64(ticket.jpegBase64);
                    // A ticket cancelled through case 4 before this point finishes as cancelled
                    // without writing anything.
                    if (ticket.consumed.get()) {
                        bridge.finishExport(ticket, "cancelled", "");
                    } else {
                        MediaStoreOutput destination = new MediaStoreOutput(((Activity) bridge.context).getContentResolver(), ticket.fileName,
                                ticket.capturedAt);
                        ScannerBridge.writeImage(destination, jpeg, ticket.consumed);
                        bridge.finishExport(ticket, "saved", "");
                    }
                } catch (Exception error) {
                    // A failure after cancellation is reported as cancelled with an empty message
                    // rather than as a save error.
                    bridge.finishExport(ticket, ticket.consumed.get() ? "cancelled" : "error",
                            ticket.consumed.get() ? ""
                            : "保存失败，请检查手机剩余空间和相册权限后重试");
                }
                break;
            }
            case 2: {
                BluetoothPrinter printer = (BluetoothPrinter) target;
                ConnectListener listener = (ConnectListener) argument;
                try {
                    // Both branches run the same connect logic; the builtin-printer branch also
                    // holds the lock.
                    if (printer.sunmiBuiltin) {
                        // The builtin-printer branch connects under BackupSupport.BINDING_LOCK, so these
                        // connects run one at a time.
                        synchronized (BackupSupport.BINDING_LOCK) {
                            if (!printer.closed) {
                                printer.socket.connect();
                                // closed is rechecked after connect returns, so a printer closed
                                // meanwhile gets neither the success nor the error callback.
                                if (printer.closed || !printer.socket.isConnected()) {
                                    if (!printer.closed) {
                                        listener.onError("普通蓝牙串口连接未建立");
                                    }
                                } else {
                                    listener.run();
                                }
                            }
                        }
                    } else if (!printer.closed) {
                        printer.socket.connect();
                        if (printer.closed || !printer.socket.isConnected()) {
                            if (!printer.closed) {
                                listener.onError("普通蓝牙串口连接未建立");
                            }
                        } else {
                            listener.run();
                        }
                    }
                } catch (Exception error) {
                    // A connect exception is also silent once the printer is closed.
                    if (!printer.closed) {
                        listener.onError("普通蓝牙连接失败，请确认打印机支持串口蓝牙并完成配对");
                    }
                }
                break;
            }
            case 3: {
                ReceiptSpeaker owner = ((TtsProgressListener) target).owner;
                // A released speaker is left alone, so its queue does not advance.
                if (!owner.released) {
                    owner.speaking = false;
                    ((ForwardingConsumer) argument).accept("到账语音播放失败，请检查语言包和音量");
                    // speaking is cleared before speakNext so the queue moves past the failed
                    // utterance.
                    owner.speakNext();
                }
                break;
            }
            case 4: {
                ScannerBridge bridge = ((JsBridge) target).activity.imageExporter;
                if (bridge != null) {
                    // The argument is the export id used as the key into pendingImages; an unknown
                    // id does nothing.
                    RequestTicket ticket = (RequestTicket) ((ConcurrentHashMap) bridge.pendingImages).get((String) argument);
                    if (ticket != null) {
                        // Setting consumed on a ticket that is not active only marks it; case 1
                        // reports such a ticket as cancelled when it reads the flag.
                        ticket.consumed.set(true);
                        if (bridge.activeSession == ticket) {
                            bridge.activeSession = null;
                            bridge.finishExport(ticket, "cancelled", "");
                        }
                    }
                }
                break;
            }
            case 5: {
                ChromeClientHandler handler = (ChromeClientHandler) target;
                PermissionRequest request = (PermissionRequest) argument;
                // Checks run in order and each failure records its reason in permissionState
                // before denying the request.
                if (!handler.activity.started || !handler.activity.isActivityAlive()) {
                    handler.activity.permissionState = "denied-background";
                    request.deny();
                    break;
                }
                if (!MainActivity.isAllowedOrigin(request.getOrigin())) {
                    handler.activity.permissionState = "denied-request";
                    request.deny();
                    break;
                }
                String[] resources = request.getResources();
                // Only a request for exactly one resource, video capture, passes; a request for
                // video and audio together is denied.
                if (resources.length != 1 || !PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resources[0])) {
                    handler.activity.permissionState = "denied-request";
                    request.deny();
                    break;
                }
                // In staff mode, the current epoch (or -1 with no binding) is stored in
                // permissionSessionId, and the request is denied unless canRetryAuthorize accepts
                // it and the origin is the local server; this denial leaves permissionState
                // unchanged.
                if (handler.activity.staffMode) {
                    handler.activity.permissionSessionId = handler.activity.deviceBinding == null
                            ? -1L : handler.activity.deviceBinding.currentEpoch();
                    if (handler.activity.deviceBinding == null || !handler.activity.deviceBinding.canRetryAuthorize(handler.activity.permissionSessionId)
                            || !handler.activity.isLocalServerUri(request.getOrigin())) {
                        request.deny();
                        break;
                    }
                }
                if (handler.activity.checkSelfPermission(android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    handler.activity.permissionState = "granted-existing";
                    request.grant(new String[] {PermissionRequest.RESOURCE_VIDEO_CAPTURE});
                } else if (handler.activity.pendingPermissionRequest != null) {
                    handler.activity.permissionState = "denied-overlap";
                    request.deny();
                } else {
                    handler.activity.permissionState = "waiting-android-permission";
                    handler.activity.pendingPermissionRequest = request;
                    // The WebView request is parked in pendingPermissionRequest while Android asks
                    // for camera permission with request code 4202.
                    handler.activity.requestPermissions(new String[] {android.Manifest.permission.CAMERA}, 4202);
                }
                break;
            }
            case 6: {
                PrinterBinding printers = ((LabelPrinterBridge) target).bridge;
                GuardedConnectListener guard = (GuardedConnectListener) argument;
                // The guard is cancelled only if it is still the standby under the binding's lock;
                // a guard already replaced by a newer one leaves that newer one untouched.
                synchronized (printers) {
                    if (printers.standby == guard) {
                        printers.standby = null;
                        guard.cancel();
                    }
                }
                break;
            }
            case 7: {
                PrinterConnectionManager manager = (PrinterConnectionManager) target;
                LinkInfo link = (LinkInfo) argument;
                // The printer is closed before the failure is reported for this link's generation.
                link.printer.close();
                manager.fail(link.generation, "蓝牙发送超时，请核对已出的纸张");
                break;
            }
            default: {
                // target is a one-element flag shared with the caller; the first run sets it and
                // passes -1 to the consumer, and a flag that is already set makes this a no-op.
                boolean[] completed = (boolean[]) target;
                if (!completed[0]) {
                    completed[0] = true;
                    ((Consumer) argument).accept(-1);
                }
                break;
            }
        }
    }
}
