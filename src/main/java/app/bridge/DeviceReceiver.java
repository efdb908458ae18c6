/*
 * Handles Bluetooth broadcasts for one of two owners, chosen by kind. Kind 0 treats target as a
 * DiscoveryController and turns each FOUND broadcast into a device entry for its listener. Any
 * other kind treats target as a BluetoothPrinter and reports an error to its callback when the
 * broadcast names the printer's device. Both paths ignore broadcasts once their owner is closed.
 */
package app.bridge;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class DeviceReceiver extends BroadcastReceiver {
    public final ConnectionCloser target;
    public final int kind;

    public DeviceReceiver(ConnectionCloser target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        switch (this.kind) {
            case 0: {
                BluetoothDevice device;
                // Returns early when discovery is closed, when the action is not FOUND or when
                // there is no device extra; device is assigned only if the first two tests pass.
                if (((DiscoveryController)this.target).closed || !"android.bluetooth.device.action.FOUND".equals(intent.getAction()) || (device = intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE")) == null) {
                    return;
                }
                try {
                    DiscoveryController controller = (DiscoveryController)this.target;
                    // A null entry means toDeviceInfo rejected the device, so it is skipped.
                    DeviceEntry entry = controller.binding.toDeviceInfo(device, controller.address, null, true);
                    if (entry != null) {
                        ((DiscoveryController)this.target).listener.putItem(entry);
                    }
                }
                catch (SecurityException error) {
                    // A SecurityException ends the discovery session through fail with the
                    // listener's session id.
                    SessionGuard listener = ((DiscoveryController)this.target).listener;
                    ((PrinterConnectionManager)listener.owner).fail(listener.sessionId, "\u84dd\u7259\u6743\u9650\u5df2\u5173\u95ed");
                }
                return;
            }
        }
        // The action is not checked here. A missing device extra gives null, equals returns false,
        // and the broadcast is ignored.
        BluetoothDevice device = intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
        if (((BluetoothPrinter)this.target).closed || !((BluetoothPrinter)this.target).device.equals(device)) return;
        ((BluetoothPrinter)this.target).callback.onError("\u8bbe\u5907\u5df2\u65ad\u5f00\uff0c\u8bf7\u91cd\u65b0\u8fde\u63a5");
    }
}
