/*
 * Owns one BLE GATT connection and closes it at most once. The object is the lock shared with
 * BleGattCallback, which may see the connection before connectGatt returns, so each side sets gatt
 * only while it is still null.
 */
package app.bridge;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class BleConnection implements ConnectionCloser {
    public boolean closed;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final ConnectionWatchdog callback;
    public BluetoothGatt gatt;

    public BleConnection(Context context, BluetoothDevice device, ConnectionWatchdog callback) {
        this.callback = callback;
        BluetoothGatt connected = device.connectGatt(context, false, new BleGattCallback(this, callback),
                BluetoothDevice.TRANSPORT_LE);
        // If close ran while connectGatt was in progress, the new handle is closed here instead of
        // kept.
        synchronized (this) {
            if (closed && connected != null) {
                connected.close();
            } else if (gatt == null) {
                gatt = connected;
            }
        }
        // A null result means no connection was started, so the caller gets an exception instead
        // of an object.
        if (connected == null) {
            throw new IllegalStateException("无法建立 BLE 连接");
        }
    }

    @Override
    public final synchronized void close() {
        if (closed) {
            return;
        }
        closed = true;
        if (gatt != null) {
            // Failures are ignored so close still runs after a failing disconnect, and gatt is
            // cleared afterwards.
            try {
                gatt.disconnect();
            } catch (Exception ignored) {
            }
            try {
                gatt.close();
            } catch (Exception ignored) {
            }
            gatt = null;
        }
    }
}
