/*
 * Handles the binding lifecycle of the scanner service for a ScannerBridge. Every callback first
 * checks that the owner's executor still refers to this connection, so events from a replaced
 * connection are ignored. On connect the binder is wrapped in a PrinterService and stored in
 * pendingImages, the model is queried and reported to the SessionGuard, while each failure path
 * reports a message through fail.
 */
package app.bridge;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.IBinder;

import app.boundary.PrinterService;

public final class ScannerServiceConnection implements ServiceConnection {
  public final ScannerBridge owner;
  public final SessionGuard statusListener;

  public ScannerServiceConnection(ScannerBridge owner, SessionGuard statusListener) {
    this.owner = owner;
    this.statusListener = statusListener;
  }

  @Override public final void onBindingDied(ComponentName name) {
    if (owner.executor != this) return;
    statusListener.fail("商米扫码服务已停止，请重新开启物理扫码键");
  }

  @Override public final void onNullBinding(ComponentName name) {
    if (owner.executor != this) return;
    statusListener.fail("此设备不提供商米扫码服务");
  }

  @Override public final void onServiceConnected(ComponentName name, IBinder binder) {
    if (owner.executor != this) return;
    Context context = owner.context;
    PrinterService service = new PrinterService(binder, context.getPackageName());
    try {
      owner.pendingImages = service;
      // Command 4 with no argument returns the model number; any exception from here to the model
      // report ends in the single interface-unavailable message.
      int model = service.sendCommand(4, null);
      if (model == 122) { // Only model 122 gets the QR setting verifier.
        SharedPreferences prefs = context.getSharedPreferences("jalvalia-sunmi-qr-policy", Context.MODE_PRIVATE);
        // The verifier keeps its snapshot in private preferences and is installed as the active
        // session before it reloads the setting.
        QrSettingVerifier verifier = new QrSettingVerifier(new PrinterService(this, service),
                new SnapshotStore(prefs));
        owner.activeSession = verifier;
        verifier.reloadSetting();
      }
      statusListener.onScannerModel(model);
    } catch (Exception e) {
      statusListener.fail("商米扫码接口不可用，请检查扫码服务版本");
    }
  }

  @Override public final void onServiceDisconnected(ComponentName name) {
    if (owner.executor != this) return;
    // Drops the stored service so the owner no longer holds the disconnected binder.
    owner.pendingImages = null;
    statusListener.fail("商米扫码服务已断开，请重新开启物理扫码键");
  }
}
