package app.bridge;

import org.json.JSONObject;

/** A Bluetooth link that can be closed; only a connected classic printer can also be written to. */
public interface BleLink extends ConnectionCloser {
    default JSONObject write(byte[] data, BluetoothRequest request) {
        throw new IllegalStateException("请连接普通蓝牙打印机；BLE 需经核实的机型通道");
    }
}
