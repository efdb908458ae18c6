/*
 * Receives web messages from a page and routes them by kind: kind 1 handles receipt requests for a
 * CheckoutSession, and any other kind handles label and printer requests for a LabelPrinterBridge,
 * with context cast to the matching type. Each path checks the sender's WebView and origin, caps
 * the raw size, parses the JSON and validates the id before any work starts. buildDeviceIdentity
 * needs context to be a Context; it derives hashed device and app identifiers from the Android ID
 * and the signing certificate.
 */
package app.bridge;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.webkit.WebView;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import app.boundary.ReplyProxyPeer;
import app.webmessage.JsonScanner;
import app.webmessage.WebMessageCallback;

public final class WebRequestHandler implements WebMessageCallback {
    public final int kind;
    public final Object context;

    public WebRequestHandler(Object context, int kind) {
        this.kind = kind;
        this.context = context;
    }

    @Override
    public void onMessage(WebView view, JsonScanner parser, Uri sourceUrl, boolean isTopFrame, ReplyProxyPeer replyProxy) {
        switch (kind) {
            case 1:
                CheckoutSession session = (CheckoutSession) this.context;
                // A message from an invalidated session, from another WebView or from a source
                // that fails the same-origin check is ignored without a reply.
                if (session.invalidated || view != session.page || !CheckoutSession.isSameOriginPage(session.baseUrl, sourceUrl.toString(), session.page.getUrl(), isTopFrame)) {
                    return;
                }
                String rawJson = parser.getString();
                if (rawJson == null || rawJson.length() > 250000) {
                    return;
                }
                try {
                    JSONObject payloadData = new JSONObject(rawJson);
                    String id = payloadData.optString("id");
                    String method = payloadData.optString("action");
                    String resourceId = payloadData.optString("resource_id");
                    // The id is echoed in replies and must be 1 to 100 letters, digits, '_' or
                    // '-'. resource_id must be 1 to 200 characters with no CR or LF.
                    if (!id.matches("[A-Za-z0-9_-]{1,100}") || !Arrays.asList(new String[]{"prepare", "preview", "print"}).contains(method) || resourceId.isEmpty() || resourceId.length() > 200 || resourceId.contains("\r") || resourceId.contains("\n")) {
                        throw new IllegalArgumentException("小票请求无效");
                    }
                    if (!BackupSupport.isSunmiDevice()) {
                        throw new IllegalStateException("仅支持已核实的商米V3内置打印机");
                    }
                    // Only printing needs permissions here. At the first missing permission the
                    // full set is requested and the request is answered with an error at once, so
                    // the page must send it again after access is granted.
                    if (method.equals("print")) {
                        for (String perm : PrinterConnectionManager.requiredPermissions(Build.VERSION.SDK_INT, false)) {
                            if (session.activity.checkSelfPermission(perm) != PackageManager.PERMISSION_GRANTED) {
                                session.activity.requestPermissions(PrinterConnectionManager.requiredPermissions(Build.VERSION.SDK_INT, false), 7822);
                                session.postResult(replyProxy, id, null, "请允许蓝牙权限后再打印，小票尚未发送");
                                return;
                            }
                        }
                    }
                    // The generation and cookie are read now, on arrival, and handed to the
                    // PrintJob that runs later on the session executor.
                    long seqNum = session.generation;
                    String cookie = session.cookieManager.getCookie(session.baseUrl);
                    PrintJob executableTask = new PrintJob(session, payloadData, replyProxy, id, method, resourceId, cookie, seqNum);
                    session.executor.execute(executableTask);
                } catch (Exception exception) {
                    String message = exception.getMessage();
                    // The error reply uses an empty id because the message id may be unparsed or
                    // invalid at this point.
                    session.postResult(replyProxy, "", null, message == null ? "请核对设备连接后重试" : message);
                    return;
                }
                return;
            default:
                LabelPrinterBridge bridge = (LabelPrinterBridge) this.context;
                // Label messages must come from the bridge's own WebView, from its top frame and
                // from exactly the base URL, and the bridge must be open.
                if (!bridge.closed && view == bridge.pageSource && isTopFrame && bridge.baseUrl.equals(sourceUrl.toString())) {
                    String rawData = parser.getString();
                    // Every rejection below, including a JSON parse error caught at the end, ends
                    // without any reply.
                    if (rawData != null && rawData.length() <= 800000) {
                        try {
                            JSONObject payload = new JSONObject(rawData);
                            String id = payload.optString("id");
                            // Bodies are limited to 4096 characters except for
                            // label_print_immediate, which may use the full 800,000; a
                            // 5000-character body therefore passes only for that action.
                            if (id.matches("[A-Za-z0-9_-]{1,100}") && (rawData.length() <= 4096 || "label_print_immediate".equals(payload.optString("action")))) {
                                boolean allowed = false;
                                // Label commands must come from an allowed page; other actions are
                                // accepted only from the entry page, and only while the bridge has
                                // no database.
                                if (LabelPrinterBridge.isLabelCommand(payload.optString("action"))) {
                                    allowed = LabelPrinterBridge.isAllowedPage(bridge.baseUrl, sourceUrl.toString(), bridge.pageSource.getUrl(), isTopFrame);
                                } else if (!bridge.hasDatabase) {
                                    allowed = LabelPrinterBridge.isEntryPage(bridge.baseUrl, sourceUrl.toString(), bridge.pageSource.getUrl(), isTopFrame);
                                }
                                if (allowed) {
                                    bridge.handlePrinterAction(id, payload, replyProxy);
                                    return;
                                }
                            }
                        } catch (Exception e) {
                        }
                    }
                }
        }
    }

    public JSONObject buildDeviceIdentity() throws PackageManager.NameNotFoundException, NoSuchAlgorithmException, JSONException {
        Context ctx = (Context) this.context;
        String pkgName = ctx.getPackageName();
        Signature[] sigs;
        // From API 28 the signing info is read and an app with multiple signers is refused; older
        // releases read the signatures array.
        if (Build.VERSION.SDK_INT >= 28) {
            PackageInfo pkgInfo = ctx.getPackageManager().getPackageInfo(pkgName, PackageManager.GET_SIGNING_CERTIFICATES);
            if (pkgInfo.signingInfo == null || pkgInfo.signingInfo.hasMultipleSigners()) {
                throw new SecurityException("无法核验当前应用签名");
            }
            sigs = pkgInfo.signingInfo.getApkContentsSigners();
        } else {
            sigs = ctx.getPackageManager().getPackageInfo(pkgName, PackageManager.GET_SIGNATURES).signatures;
        }
        if (sigs == null || sigs.length != 1 || sigs[0] == null || sigs[0].toByteArray().length == 0) {
            throw new SecurityException("无法核验当前唯一应用签名");
        }

        String pkgSignatureHash = BackupSupport.toHexString(MessageDigest.getInstance("SHA-256").digest(sigs[0].toByteArray()));
        String androidId = Settings.Secure.getString(ctx.getContentResolver(), "android_id");
        // The Android ID must be 1 to 16 hex digits, the package a dotted name with at least two
        // parts, and the certificate hash 64 lowercase hex characters.
        if (androidId != null && androidId.matches("[a-fA-F0-9]{1,16}") && pkgName != null && pkgName.matches("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)+") && pkgSignatureHash != null && pkgSignatureHash.matches("[a-f0-9]{64}")) {
            String formattedId = androidId.toLowerCase(Locale.ROOT);
            // Lowercased and left-padded to 16 digits, so "ABC" becomes "0000000000000abc" and the
            // same ID always hashes the same way.
            while (formattedId.length() < 16) {
                formattedId = "0" + formattedId;
            }
            // Reject all-zero and the widely shared emulator/legacy ANDROID_ID
            if ("0000000000000000".equals(formattedId) || "9774d56d682e549c".equals(formattedId)) {
                throw new SecurityException("无法核验本机 Android 标识或应用签名，请保留原资料");
            }
            // Only hashes are returned. The ID, and the package name with its certificate hash,
            // are each hashed after a separate labelled prefix line, which keeps the two inputs in
            // distinct domains.
            return new JSONObject().put("schema", 1).put("platform", "android").put("android_id_hash", BackupSupport.sha256Hex("storeapp-android-id-v1\n" + formattedId)).put("app_scope_hash", BackupSupport.sha256Hex("storeapp-android-app-v1\n" + pkgName + "\n" + pkgSignatureHash));
        }
        throw new SecurityException("无法核验本机 Android 标识或应用签名，请保留原资料");
    }
}
