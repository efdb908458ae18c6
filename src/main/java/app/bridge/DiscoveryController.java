/*
 * Holds the printer binding, target address and session listener for one Bluetooth discovery, and
 * builds its DeviceReceiver up front so close() can unregister that same instance.
 */
package app.bridge;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

public final class DiscoveryController implements BleLink {
    public final PrinterBinding binding;
    public final String address;
    public final SessionGuard listener;
    public final DeviceReceiver discoveryReceiver;
    public volatile boolean closed;
    public boolean receiverRegistered;
    public DiscoveryController(PrinterBinding binding, String address, SessionGuard listener) {
        this.binding = binding;
        this.address = address;
        this.listener = listener;
        discoveryReceiver = new DeviceReceiver(this, 0);
    }
    @Override public void close() {
        closed = true;
        try { ((BluetoothAdapter) binding.adapter).cancelDiscovery(); } catch (Exception ignored) {}
        // The flag is cleared before unregistering, so a second close() skips this step, and
        // failures from cancelDiscovery or unregisterReceiver are swallowed either way.
        if (receiverRegistered) {
            receiverRegistered = false;
            try { ((Context) binding.context).unregisterReceiver(discoveryReceiver); }
            catch (Exception ignored) {}
        }
    }
}
