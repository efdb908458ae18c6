/*
 * Receives every web message for a DeviceBindingBridge, drops any not sent by its current page,
 * main frame and exact entry origin, then parses and routes the JSON request. "hello" reports
 * availability and "invalidate" resets the session, both answered at once; any other operation
 * needs a matching epoch. Without the store home page it is queued to the executor as a
 * BridgeTask; with it, only the two employee entry operations are checked and opened here.
 */
package app.bridge;

import android.net.Uri;
import android.webkit.WebView;

import org.json.JSONObject;

import app.boundary.ReplyProxyPeer;
import app.webmessage.JsonScanner;
import app.webmessage.WebMessageCallback;

/** Single JavaScript entry point. */
public final class WebMessageHandler implements WebMessageCallback {
  public final DeviceBindingBridge host;

  public WebMessageHandler(DeviceBindingBridge host) {
    this.host = host;
  }

  @Override
  public void onMessage(WebView view, JsonScanner messageData, Uri sourceOrigin, boolean main, ReplyProxyPeer callback) {
    DeviceBindingBridge bridge = host;
    // A message failing any of these checks returns with no reply.
    if (bridge.destroyed || bridge.page == null || bridge.page != view || !main
        || sourceOrigin == null
        || !bridge.entryUrl.equals(sourceOrigin.toString())
        || !DeviceBindingBridge.isTrustedPage(view, bridge.entryUrl, bridge.storeHomeActive)) return;
    try {
      String raw = messageData.getString();
      // Two limits apply: over 14,000,000 characters is always rejected, and over 1,600,000 passes
      // only for identity.call whose payload path is the avatar upload path.
      if (raw == null || raw.length() > 14_000_000) throw new SecurityException("消息内容无效");
      JSONObject request = BackupSupport.parseEmployeeJson(raw);
      String id = request.getString("id");
      String operation = request.getString("operation");
      if (raw.length() > 1_600_000
          && (!("identity.call".equals(operation)) || request.optJSONObject("payload") == null
            || !("/api/employee/avatar/upload".equals(request.getJSONObject("payload").optString("path"))))) {
        throw new SecurityException("消息内容无效");
      }
      // An id outside 1 to 100 letters, digits, underscores or hyphens gets no reply. Anything
      // thrown outside the inner try, including the size limits, parsing and the epoch check, also
      // ends silently in the outer catch.
      if (!id.matches("[A-Za-z0-9_-]{1,100}")) return;
      if ("hello".equals(operation)) {
        // hello skips the epoch check; with the store home active or a delegate session present,
        // availability follows multi-profile support, otherwise it follows whether hostClient is
        // set, and detail gives the matching reason.
        callback.postMessage(new JSONObject().put("id", id).put("epoch", bridge.currentEpoch()).put("ok", true)
            .put("result", new JSONObject().put("available",
                (bridge.storeHomeActive || bridge.delegateSession != null) ? DeviceBindingBridge.isMultiProfileSupported() : bridge.hostClient != null)
                .put("detail", bridge.storeHomeActive || bridge.delegateSession != null
                    ? (DeviceBindingBridge.isMultiProfileSupported() ? "" : "请更新 Android System WebView 以使用独立店内人员入口")
                    : bridge.unavailableReason))
            .toString());
        return;
      }
      long epoch = bridge.currentEpoch();
      if (request.getLong("epoch") != epoch) throw new SecurityException("页面身份已变化");
      if ("invalidate".equals(operation)) {
        bridge.resetSession();
        // The epoch is read again after the reset, so the reply carries whatever currentEpoch
        // returns then.
        callback.postMessage(new JSONObject().put("id", id).put("epoch", bridge.currentEpoch()).put("ok", true)
            .put("result", new JSONObject()).toString());
        return;
      }
      // A missing or non-object payload becomes an empty object.
      JSONObject payload = request.optJSONObject("payload") == null ? new JSONObject() : request.getJSONObject("payload");
      if (!bridge.storeHomeActive) {
        bridge.executor.execute(new BridgeTask(bridge, epoch, view, id, operation, payload, callback));
        return;
      }
      try {
        if (bridge.employeeEntry == null) throw new SecurityException("店内人员入口不可用");
        boolean login = "surface.loginEmployee".equals(operation);
        if (!login && !"surface.openEmployee".equals(operation)) {
          throw new SecurityException("店主页面只允许打开店内人员入口");
        }
        // Keys must be exactly account and password for login, or account and mode for open; login
        // always uses mode restore.
        if (login ? !BackupSupport.hasExactKeys(payload, "account", "password")
            : !BackupSupport.hasExactKeys(payload, "account", "mode")) {
          throw new SecurityException("店内人员入口资料无效");
        }
        if (!(payload.opt("account") instanceof String)) throw new SecurityException("员工账号格式无效");
        String account = payload.getString("account");
        String mode = login ? "restore" : BackupSupport.requireNonEmptyString("mode", payload);
        String password = login ? BackupSupport.requireNonEmptyString("password", payload) : null;
        DelegateSession.checkEntry(account, mode);
        // For example, a 7-character password is rejected and a 64-character one passes.
        if (login && (password.length() < 8 || password.length() > 64)) {
          throw new SecurityException("密码必须为 8–64 个字符");
        }
        if (!DeviceBindingBridge.isMultiProfileSupported()) throw new SecurityException("请更新 Android System WebView 以使用独立店内人员入口");
        bridge.employeeEntry.openEmployeeEntry(account, mode, password);
        if (!bridge.destroyed) callback.postMessage(new JSONObject().put("id", id).put("epoch", epoch).put("ok", true)
            .put("result", new JSONObject().put("opened", true)).toString());
      } catch (Exception e) {
        // Errors here are answered with the request id and epoch, as long as the bridge is not
        // destroyed.
        if (!bridge.destroyed) {
          String message = e instanceof SecurityException ? e.getMessage() : "原生操作未完成，请检查主机连接";
          callback.postMessage(new JSONObject().put("id", id)
              .put("epoch", epoch).put("ok", false)
              .put("error", message == null ? "原生操作不可用" : message)
              .toString());
        }
      }
    } catch (Exception ignored) {}
  }
}
