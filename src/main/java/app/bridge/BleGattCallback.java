/*
 * Receives GATT events, which arrive off the main thread, and reports them on the connection's
 * main-looper handler: errors and disconnects as TaskDispatcher messages, and found services as a
 * ReadinessCheckTask. Each event is handled under the connection's lock, and once the connection
 * is closed, a handle that still reports an event is closed instead.
 */
package app.bridge;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothProfile;

public final class BleGattCallback extends BluetoothGattCallback {
    public final BleConnection connection;
    public final ConnectionWatchdog callback;

    public BleGattCallback(BleConnection connection, ConnectionWatchdog callback) {
        this.connection = connection;
        this.callback = callback;
    }

    @Override
    public final void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        synchronized (connection) {
            if (connection.closed) {
                gatt.close();
                return;
            }
            if (connection.gatt == null) {
                connection.gatt = gatt;
            }
            // A failed status wins over newState. A successful connect that starts discovery posts
            // nothing and waits for onServicesDiscovered, and other states such as connecting are
            // ignored.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                connection.handler.post(new TaskDispatcher(connection, "BLE 连接失败，请检查设备", 0));
            } else if (newState == BluetoothProfile.STATE_CONNECTED && !gatt.discoverServices()) {
                connection.handler.post(new TaskDispatcher(connection, "BLE 服务发现未启动", 0));
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                connection.handler.post(new TaskDispatcher(connection, "BLE 设备已断开", 0));
            }
        }
    }

    @Override
    public final void onServicesDiscovered(BluetoothGatt gatt, int status) {
        synchronized (connection) {
            if (connection.closed) {
                gatt.close();
            } else if (status == BluetoothGatt.GATT_SUCCESS && !gatt.getServices().isEmpty()) {
                connection.handler.post(new ReadinessCheckTask(callback, 1));
            } else {
                connection.handler.post(new TaskDispatcher(connection, "BLE 服务发现失败", 0));
            }
        }
    }
}
