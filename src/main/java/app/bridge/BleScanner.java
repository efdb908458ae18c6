/*
 * Holds one BLE scan session: the scanner, its callback, the binding that converts devices, the
 * reporter and the address passed to toDeviceInfo. close marks the session stopped before stopping
 * the scan, so the callback drops any result that arrives afterward.
 */
package app.bridge;

import android.bluetooth.le.BluetoothLeScanner;

public final class BleScanner implements ConnectionCloser {
    public final BleScanCallback scanCallback;
    public final PrinterBinding owner;
    public final String address;
    public final SessionGuard reporter;
    public final BluetoothLeScanner scanner;
    /**
     * volatile so that the callback sees the write made by close.
     */
    public volatile boolean stopped;

    public BleScanner(PrinterBinding owner, String address, SessionGuard reporter, BluetoothLeScanner scanner) {
        this.owner = owner;
        this.address = address;
        this.reporter = reporter;
        this.scanner = scanner;
        this.scanCallback = new BleScanCallback(this);
    }

    @Override
    public final void close() {
        this.stopped = true;
        try {
            this.scanner.stopScan(this.scanCallback);
        }
        catch (Exception exception) {}
    }
}
