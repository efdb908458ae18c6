/*
 * Carries one bridge request off the calling thread and runs it by kind. Kind 0 re-checks the
 * DeviceBindingBridge's page and epoch, calls its dispatch, and posts the finished reply to
 * mainHandler inside a RequestTask. Kind 1 checks authorization on the LabelPrinterBridge, drives
 * its printerManager and answers with the status JSON or an error. Each constructor sets every
 * field once, and run casts target and extra back to the types that constructor took, so kind and
 * the object types must stay paired.
 */
package app.bridge;

import android.webkit.WebView;

import org.json.JSONObject;

import app.boundary.ReplyProxyPeer;

/** Background work for a bridge request: kind 0 for the page bridge, kind 1 for the label printer bridge. */
public final class BridgeTask implements Runnable {
  public final Object target;
  public final int kind;
  public final long epoch;
  public final String messageId;
  public final String operation;
  public final JSONObject payload;
  public final ReplyProxyPeer callback;
  /**
   * Holds the WebView for kind 0 and the page origin string for kind 1.
   */
  public final Object extra;

  public BridgeTask(DeviceBindingBridge target, long epoch, WebView extra,
                    String messageId, String operation, JSONObject payload, ReplyProxyPeer callback) {
    this.kind = 0;
    this.target = target;
    this.epoch = epoch;
    this.extra = extra;
    this.messageId = messageId;
    this.operation = operation;
    this.payload = payload;
    this.callback = callback;
  }

  public BridgeTask(LabelPrinterBridge target, long epoch,
                    String messageId, String operation, JSONObject payload,
                    ReplyProxyPeer callback, String extra) {
    this.kind = 1;
    this.target = target;
    this.epoch = epoch;
    this.messageId = messageId;
    this.operation = operation;
    this.payload = payload;
    this.callback = callback;
    this.extra = extra;
  }

  @Override public final void run() {
    switch (kind) {
      case 0: {
        DeviceBindingBridge bridge = (DeviceBindingBridge) target;
        WebView view = (WebView) extra;
        JSONObject response;
        try {
          // The request may have waited in the executor, and meanwhile the bridge may have been
          // destroyed, its epoch advanced or its page replaced; any of these turns into a failed
          // reply instead of a dispatch.
          if (bridge.destroyed || bridge.currentEpoch() != epoch || bridge.page != view) throw new SecurityException("页面身份已变化");
          response = new JSONObject().put("id", messageId).put("epoch", epoch).put("ok", true)
              .put("result", bridge.dispatch(epoch, operation, payload));
        } catch (Exception e) {
          response = new JSONObject();
          // SecurityException messages reach the page unchanged, other exceptions get a generic
          // text, and a null security message falls back to a third text; an error while filling
          // this JSON is swallowed, leaving a partial reply.
          try { response.put("id", messageId).put("epoch", epoch).put("ok", false)
              .put("error", (e instanceof SecurityException ? e.getMessage() : "原生操作未完成，请检查主机连接") == null
                  ? "原生操作不可用" : (e instanceof SecurityException ? e.getMessage() : "原生操作未完成，请检查主机连接")); } catch (Exception ignored) { }
        }
        // Runs after both success and failure, so every kind 0 request gets a reply posted on the
        // main thread.
        bridge.mainHandler.post(new RequestTask(bridge, view, epoch, callback, response));
        break;
      }
      default:
        invokeLabel((LabelPrinterBridge) target, epoch, messageId, operation, payload, callback, (String) extra);
    }
  }

  private static void invokeLabel(LabelPrinterBridge bridge, long epoch,
      String messageId, String operation, JSONObject payload, ReplyProxyPeer callback, String pageOrigin) {
    // An unauthorized request returns here with no reply through the callback.
    if (!bridge.isAuthorized(epoch, messageId)) return;
    try {
      switch (operation) {
        case "scan":
          bridge.printerManager.startScan(payload.optString("mode"));
          break;
        case "connect":
          bridge.printerManager.connect(payload.optString("device_id"));
          break;
        case "save":
          bridge.printerManager.selectDevice(payload.optString("device_id"));
          break;
        case "clear":
          bridge.printerManager.clearSavedDevice();
          break;
        // Unknown operations change nothing but still answer with the current status.
        default:
          break;
      }
      LabelPrinterBridge.respond(callback, pageOrigin, bridge.buildStatusJson(), null);
    } catch (Exception e) {
      // A null exception message falls back to a fixed Bluetooth failure text.
      LabelPrinterBridge.respond(callback, pageOrigin, null,
          e.getMessage() == null ? "蓝牙操作未完成" : e.getMessage());
    }
  }
}
