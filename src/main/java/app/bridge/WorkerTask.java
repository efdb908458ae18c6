/*
 * Runs one of four jobs chosen by mode. The untyped owner, first, second and third fields are cast
 * to the types that mode expects, so arguments that do not match the mode throw a
 * ClassCastException. Mode 0 reports an export result to the page. Mode 1 is the accept loop of
 * LocalUiServer, which hands each connection to a RequestTask. Mode 2 passes a parsed request to
 * handleClient. Any other mode uploads unsynced label receipts and marks them synced.
 */
package app.bridge;

import android.util.Log;

import com.jalvalia.mobile.MainActivity;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONObject;

public final class WorkerTask implements Runnable {
    public final int mode;
    public final Object owner;
    public final Object first;
    public final Object second;
    public final Object third;

    public WorkerTask(Object owner, Object first, Object second, Object third, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                ScannerBridge scanner = (ScannerBridge) this.owner;
                // The result is reported only when the scanner is not saving. The ticket's request
                // id is passed along so the page can match the reply to its request.
                if (!scanner.saving) {
                    String requestId = ((RequestTicket) this.first).requestId;
                    String status = (String) this.second;
                    String error = (String) this.third;
                    MainActivity.notifyExportComplete(((EmployeeEntryBridge) scanner.host).activity, requestId, status, error);
                }
                return;
            }
            case 1: {
                LocalUiServer server = (LocalUiServer) this.owner;
                ServerSocket serverSocket = (ServerSocket) this.first;
                ThreadPoolExecutor requestExecutor = (ThreadPoolExecutor) this.second;
                ThreadPoolExecutor ioExecutor = (ThreadPoolExecutor) this.third;
                // The loop ends once the server stops or moves to a different ServerSocket, so an
                // old loop winds down after a restart.
                while (server.running && server.serverSocket == serverSocket) {
                    try {
                        Socket socket = serverSocket.accept();
                        // The accept time is passed on to RequestTask as a nanoTime stamp.
                        long acceptedAt = System.nanoTime();
                        // The socket is registered before any check, and every rejection path
                        // below passes it to closeClient.
                        server.clientSockets.add(socket);
                        // If the client sends nothing for 45 seconds, a read on this socket throws
                        // SocketTimeoutException instead of blocking forever.
                        socket.setSoTimeout(45000);
                        if (!server.isServing(socket, serverSocket)) {
                            server.closeClient(socket);
                        } else if (requestExecutor.isShutdown()) {
                            server.closeClient(socket);
                        } else {
                            try {
                                requestExecutor.execute(new RequestTask(server, socket, serverSocket, ioExecutor, acceptedAt, 0));
                            } catch (RejectedExecutionException e) {
                                server.closeClient(socket);
                            }
                        }
                    } catch (IOException e) {
                        // Accept failures are logged only while this socket is still the one being
                        // served. Failures after a stop or a socket swap are silent.
                        if (server.running && server.serverSocket == serverSocket) {
                            Log.w("JalvaliaLocalUi", "accept failed", e);
                        }
                    }
                }
                return;
            }
            case 2:
                ((LocalUiServer) this.owner).handleClient((Socket) this.first, (ParsedRequest) this.second, (ServerSocket) this.third);
                return;
            default: {
                LabelPrinterBridge bridge = (LabelPrinterBridge) this.owner;
                PageStateCheck check = (PageStateCheck) this.first;
                PrinterConfig config = (PrinterConfig) this.second;
                BluetoothRequest request = (BluetoothRequest) this.third;
                try {
                    // check.execute runs before the lookup and before each receipt, so an
                    // exception it throws stops the upload before the next request is sent.
                    check.execute();
                    LocalPosDatabase db = bridge.getImmediateLabelDb();
                    for (PairingInfo receipt : db.unsyncedLabelOutputs(config.scope.deviceId)) {
                        check.execute();
                        // Each receipt is sent as {"receipt": payload} under the "local_receipt"
                        // action.
                        request.request("local_receipt", new JSONObject().put("receipt", receipt.payload));
                        String scope = config.scope.deviceId;
                        String id = receipt.label;
                        int revision = receipt.version;
                        // A row is marked synced only after its request returns without throwing.
                        // It is matched by scope, id and revision, so a newer revision of the same
                        // id stays unsynced.
                        synchronized (db) {
                            db.getWritableDatabase().execSQL("UPDATE local_label_outputs SET synced=1 WHERE scope=? AND id=? AND revision=?", new Object[] { scope, id, Integer.valueOf(revision) });
                        }
                    }
                } catch (Exception e) {
                    // The session is cleared for a 401 or 403 ErrorCodeException. It is also
                    // cleared for a SecurityException when hasDatabase is true. Any other error
                    // returns and keeps the session, for example an ErrorCodeException with code
                    // 500.
                    clearSession: {
                        if (e instanceof ErrorCodeException) {
                            int code = ((ErrorCodeException) e).code;
                            if (code == 401 || code == 403) {
                                break clearSession;
                            }
                        }
                        if (!bridge.hasDatabase || !(e instanceof SecurityException)) {
                            return;
                        }
                    }
                    bridge.labelSession = null;
                }
                return;
            }
        }
    }
}
