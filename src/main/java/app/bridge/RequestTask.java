/*
 * Runnable that carries one of three jobs in generic slots, chosen by kind: serving a parsed local
 * HTTP connection (kind 0), exporting a base64 PNG through the activity's image exporter (kind 1),
 * and posting a JSON reply to a staff page peer (any other kind). The owner and the first, second
 * and third slots are cast back to the types each job expects, so the constructor's argument order
 * must match the job. Local connections are closed here unless an event stream hands the socket to
 * a worker task.
 */
package app.bridge;

import android.util.Log;
import android.webkit.WebView;

import com.jalvalia.mobile.MainActivity;

import app.boundary.ReplyProxyPeer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONObject;

public final class RequestTask implements Runnable {
    public final Object owner;
    public final Object first;
    public final Object second;
    public final Object third;
    public final long startedAt;
    public final int kind;

    /**
     * Slot order is owner, first, second, third; each run method reads them back by position for
     * its kind.
     */
    public RequestTask(Object owner, Object first, Object second, Object third, long startedAt, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.first = first;
        this.second = second;
        this.third = third;
        this.startedAt = startedAt;
    }

    /**
     * Always builds kind 2. The peer goes in second and the payload in third, which is
     * where runStaffResponse reads them.
     */
    public RequestTask(DeviceBindingBridge bridge, WebView page, long epoch, ReplyProxyPeer peer, JSONObject payload) {
        kind = 2;
        this.owner = bridge;
        this.first = page;
        startedAt = epoch;
        this.second = peer;
        this.third = payload;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                runLocalRequest();
                break;
            case 1:
                runStaffExport();
                break;
            default:
                runStaffResponse();
                break;
        }
    }

    private void runLocalRequest() {
        Socket socket = (Socket) first;
        ServerSocket activeSocket = (ServerSocket) second;
        ThreadPoolExecutor workers = (ThreadPoolExecutor) third;
        // For kind 0, startedAt holds the time passed in with the accepted connection and is
        // stored as acceptedAt, while parse timing is taken here with nanoTime.
        long received = startedAt;
        LocalUiServer server = (LocalUiServer) owner;
        long parseStartedAt = System.nanoTime();
        boolean handedOff = false;
        try {
            // Serving is checked before reading and again after parsing, since the blocking parse
            // can outlast a server stop or replacement; a null request closes the connection
            // without a reply.
            if (!server.isServing(socket, activeSocket)) return;
            InputStream rawInput = socket.getInputStream();
            BufferedInputStream input = new BufferedInputStream(rawInput);
            ParsedRequest request = server.parseRequest(input);
            if (request == null || !server.isServing(socket, activeSocket)) {
                return;
            }
            request.acceptedAt = received;
            request.startedAt = parseStartedAt;
            request.parsedAt = System.nanoTime();
            if (LocalUiServer.isEventStream(request)) {
                try {
                    workers.execute(new WorkerTask(server, socket, request, activeSocket, 2));
                    // The worker task now owns the socket.
                    handedOff = true;
                } catch (RejectedExecutionException busy) {
                    // When the pool rejects the stream, a 503 JSON reply with no-store is written
                    // and the socket is closed in finally.
                    OutputStream rawOutput = socket.getOutputStream();
                    BufferedOutputStream output = new BufferedOutputStream(rawOutput);
                    LocalUiServer.writeFixedResponse(
                        output,
                        503,
                        "Service Unavailable",
                        "application/json; charset=utf-8",
                        "{\"detail\":\"实时连接繁忙，请稍后重试\"}".getBytes(StandardCharsets.UTF_8),
                        Collections.singletonMap("Cache-Control", Collections.singletonList("no-store")),
                        request.method
                    );
                    output.flush();
                }
            } else {
                // Ordinary requests are handled on this thread.
                server.handleClient(socket, request, activeSocket);
            }
        } catch (HttpStatusException statusError) {
            if (server.isServing(socket, activeSocket)) {
                try {
                    OutputStream rawOutput = socket.getOutputStream();
                    BufferedOutputStream output = new BufferedOutputStream(rawOutput);
                    int statusCode = statusError.statusCode;
                    // Only 403 gets its own reason text; any other status, such as 413, is sent
                    // with Bad Request as its reason phrase.
                    String statusText = statusCode == 403 ? "Forbidden" : "Bad Request";
                    String detail = statusError.getMessage();
                    byte[] body = detail.getBytes(StandardCharsets.UTF_8);
                    LocalUiServer.writeFixedResponse(
                        output,
                        statusCode,
                        statusText,
                        "text/plain; charset=utf-8",
                        body,
                        Collections.singletonMap("Cache-Control", Collections.singletonList("no-store")),
                        "GET"
                    );
                    output.flush();
                } catch (IOException ignored) {
                }
            }
        } catch (Exception failure) {
            // Other failures send no reply and are logged only while this server still serves the
            // socket, so failures after shutdown stay quiet.
            if (server.isServing(socket, activeSocket)) {
                Log.w("ShopAppLocalUi", "request failed", failure);
            }
        } finally {
            // Closing is skipped only after a successful hand-off to a worker.
            if (!handedOff) {
                server.closeClient(socket);
            }
        }
    }

    private void runStaffExport() {
        String base64Png = (String) first;
        String fileName = (String) second;
        String callbackId = (String) third;
        long scanStartedAt = startedAt;
        JsBridge bridge = (JsBridge) owner;
        MainActivity activity = bridge.activity;
        try {
            // Any failure, including a failed local-access check, reports a fixed error message
            // for the callback id instead of the exception's text.
            bridge.ensureLocalAccess();
            // The image exporter is created on first use and then reused.
            if (activity.imageExporter == null) {
                EmployeeEntryBridge entries = new EmployeeEntryBridge(activity);
                activity.imageExporter = new ScannerBridge(activity, entries);
            }
            activity.imageExporter.exportImage(base64Png, fileName, callbackId, scanStartedAt);
        } catch (Exception failure) {
            String safeMessage = "当前页面无法保存图片，请重新打开计算器后重试";
            MainActivity.notifyExportComplete(activity, callbackId, "error", safeMessage);
        }
    }

    private void runStaffResponse() {
        DeviceBindingBridge bridge = (DeviceBindingBridge) owner;
        WebView page = (WebView) first;
        long epoch = startedAt;
        ReplyProxyPeer peer = (ReplyProxyPeer) second;
        JSONObject payload = (JSONObject) third;
        // The reply is posted only while the bridge is alive, still bound to the same page in the
        // same epoch, and the page passes the trust check; otherwise it is dropped without notice.
        boolean activeSession = !bridge.destroyed
            && bridge.page == page
            && bridge.currentEpoch() == epoch
            && DeviceBindingBridge.isTrustedPage(page, bridge.entryUrl, false);
        if (activeSession) {
            peer.postMessage(payload.toString());
        }
    }
}
