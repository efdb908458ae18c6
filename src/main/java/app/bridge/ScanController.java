/*
 * Turns the enable flag into binding or releasing the scanner through ScannerBridge and reports
 * failures to LocalGateway. Both start and stop bump generation, and start hands the new value to
 * a SessionGuard, so after a stop that value no longer equals generation.
 */
package app.bridge;

import android.content.Context;

import app.boundary.PrinterService;

public final class ScanController {
  public long generation;
  public boolean ready;
  public boolean enabled;
  public boolean connected;
  public boolean pendingStop;
  public long stopGeneration;
  public boolean starting;
  public boolean modelKnown;
  public boolean fallbackEnabled;
  public final LocalGateway sink;
  public final ScannerBridge bridge;

  public ScanController(Context context, LocalGateway sink) {
    this.sink = sink;
    bridge = new ScannerBridge(context);
  }

  public final void setEnabled(boolean enabled) {
    if (this.enabled == enabled) return;
    this.enabled = enabled;
    if (!enabled) stop();
    else start();
  }

  public final void start() {
    if (!enabled || !ready || starting) return;
    final long session = ++generation;
    starting = true;
    try {
      bridge.bindScanner(new SessionGuard(this, session));
    } catch (RuntimeException e) {
      stop();
      reportError("商米扫码服务不可用，请重新开启物理扫码键");
    }
  }

  public final void stop() {
    ++generation;
    disconnect();
    modelKnown = false;
    if (!starting) return;
    starting = false;
    try { bridge.release(); } catch (RuntimeException ignored) {}
  }

  /**
   * stopGeneration is bumped and the flags cleared on every call, but stop commands and the
   * setting reload go out only when a connection was marked active.
   */
  public final void disconnect() {
    ++stopGeneration;
    boolean was = connected;
    connected = false;
    pendingStop = false;
    if (!was) return;
    // Stop a scan that is still running on the bound service.
    try {
      // In this role pendingImages holds the bound service and activeSession the verifier; a wrong
      // type throws ClassCastException, swallowed by the outer catch.
      PrinterService service = (PrinterService) bridge.pendingImages;
      if (service != null) {
        try { service.sendCommand(3, null); } catch (Exception ignored) {}
        try { ((PrinterService) bridge.pendingImages).sendCommand(18, null); } catch (Exception ignored) {}
      }
      QrSettingVerifier verifier = (QrSettingVerifier) bridge.activeSession;
      if (verifier != null) verifier.reloadSetting();
    } catch (RuntimeException ignored) {}
  }

  public final void reportError(String message) {
    sink.pushScanStatus(ready, fallbackEnabled, message);
  }
}
