/*
 * Reaches state outside the page. It posts label operations to the backend via the local server,
 * reads and writes per-account JSON records through AtomicFile, and pushes hardware scan status
 * into a trusted page. Each constructor fills only the field its role needs and leaves the others
 * null, so one instance serves one role. The record methods do not take LOCK themselves.
 */
package app.bridge;

import android.app.Activity;
import android.content.Context;
import android.util.AtomicFile;

import com.jalvalia.mobile.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Three roles, fixed by the constructor: label backend calls through the local server, the
 * per-account key and state files, and the page sink of the Sunmi scanner.
 */
public final class LocalGateway {
    /** Guards the per-account files; LabelPrinter, PrinterBinding and DelegateSession share it. */
    public static final Object LOCK = new Object();
    public final String baseUrl;
    public final File directory;
    public final Activity activity;

    public LocalGateway(String baseUrl) {
        this.baseUrl = baseUrl;
        this.directory = null;
        this.activity = null;
    }

    public LocalGateway(Context context, String account) {
        this.baseUrl = null;
        // A per-account directory under the app's private files directory. It is created only when
        // a record is first written.
        this.directory = new File(new File(context.getFilesDir(), "employee-accounts-v1"), account);
        this.activity = null;
    }

    public LocalGateway(Activity activity) {
        this.baseUrl = null;
        this.directory = null;
        this.activity = activity;
    }

    /**
     * Posts one label operation to the backend through the local server's /api/ proxy, with the
     * same body as the employee variant. Only a 2xx answer returns; otherwise the server's detail
     * text, or a default message, is thrown with the status code.
     */
    public JSONObject postRequest(String operation, String resourceId, String cookie, JSONObject payload) throws IOException, JSONException {
        // CR and LF are refused because the resource id is sent as an HTTP request header.
        if (resourceId.isEmpty() || resourceId.length() > 200 || resourceId.contains("\r") || resourceId.contains("\n")) {
            // A SecurityException rather than an IOException, so callers that catch I/O failures
            // still see a rejected id. An id of 200 characters passes and one of 201 fails.
            throw new SecurityException("请先选择商品数据库");
        }
        // The connection is opened outside the try, so a failure here leaves nothing to
        // disconnect.
        HttpURLConnection connection = CheckoutSession.openBackendPost(baseUrl, "/api/label-print/action", resourceId, cookie);
        try {
            connection.setDoOutput(true);
            try (OutputStream body = connection.getOutputStream()) {
                // The payload is nested as a JSON object beside the operation and the resource id,
                // not as a string.
                body.write(new JSONObject().put("operation", operation).put("resource_id", resourceId).put("payload", payload).toString().getBytes(StandardCharsets.UTF_8));
            }
            // Reading the code finishes the request and blocks until the status arrives.
            int code = connection.getResponseCode();
            boolean success = code >= 200 && code < 300;
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            // getErrorStream may return null when the server sent no body, and the text is then
            // empty.
            InputStream stream = success ? connection.getInputStream() : connection.getErrorStream();
            if (stream != null) {
                try (InputStream input = stream) {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = input.read(buffer)) != -1) data.write(buffer, 0, count);
                }
            }
            // An empty body gives an empty string. On failure that keeps the default detail; on
            // success the parse below throws JSONException.
            String text = data.toString("UTF-8");
            if (!success) {
                String detail = "服务器未准许此标签操作";
                try {
                    // A non-JSON error body, or one without detail, keeps the default message. A
                    // non-string detail comes back in its string form.
                    detail = new JSONObject(text).optString("detail", detail);
                } catch (JSONException ignored) {
                }
                throw new ErrorCodeException(code, detail);
            }
            return new JSONObject(text);
        } finally {
            // This runs after success and after any throw, so the connection is released either
            // way.
            connection.disconnect();
        }
    }

    /** Returns null when the record does not exist. */
    public JSONObject readRecord(String name) throws IOException {
        byte[] bytes;
        try {
            // A missing file is the only case that returns null. Other read failures propagate as
            // IOException.
            bytes = new AtomicFile(new File(directory, name)).readFully();
        } catch (FileNotFoundException missing) {
            return null;
        }
        try {
            return new JSONObject(new String(bytes, StandardCharsets.UTF_8));
        } catch (JSONException error) {
            // Malformed JSON becomes an IOException, so callers can tell a missing record (null)
            // from a damaged one (exception).
            throw new IOException("员工本机记录已损坏，请保留原资料", error);
        }
    }

    /** Replaces the record as a whole, so a failed write leaves the previous content. */
    public void writeRecord(String name, JSONObject record) throws IOException {
        // isDirectory is checked first because mkdirs returns false when the directory already
        // exists. A path taken by a plain file fails here.
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("无法创建员工本机记录目录");
        }
        AtomicFile file = new AtomicFile(new File(directory, name));
        // AtomicFile keeps the old content as a backup until finishWrite, so an interrupted write
        // leaves the previous record readable.
        FileOutputStream output = file.startWrite();
        try {
            output.write(record.toString().getBytes(StandardCharsets.UTF_8));
            file.finishWrite(output);
        } catch (IOException | RuntimeException error) {
            // failWrite discards the partial file, and the same error is then rethrown unchanged.
            file.failWrite(output);
            throw error;
        }
    }

    /** Tells the page whether hardware scanning is ready; only a resumed trusted page is told. */
    public void pushScanStatus(boolean ready, boolean fallbackEnabled, String message) {
        MainActivity page = (MainActivity) activity;
        // Checked on each push, so status sent after the activity pauses, or after it leaves the
        // trusted page, is dropped.
        if (!page.resumed || !MainActivity.isTrustedWebPage(page)) return;
        try {
            JSONObject status = new JSONObject().put("ready", ready).put("fallback_enabled", fallbackEnabled)
                    .put("message", message == null ? JSONObject.NULL : message);
            // The script tests for window.JalvaliaSunmiHandheld first, so a page without the
            // handler ignores the call. The status object is inlined as its JSON text.
            page.webView.evaluateJavascript("window.JalvaliaSunmiHandheld && window.JalvaliaSunmiHandheld"
                    + ".receiveHardwareStatus(" + status + ");", null);
        } catch (Exception ignored) { /* Best effort only. */ }
    }
}
