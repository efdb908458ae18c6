/*
 * The default write throws UnsupportedOperationException, so only links that override it can send
 * bytes.
 */
package app.bridge;

import org.json.JSONObject;

/** A Bluetooth link that can be closed; only a connected classic printer can also be written to. */
public interface BleLink extends ConnectionCloser {
    default JSONObject write(byte[] data, BluetoothRequest request) {
        throw new UnsupportedOperationException();
    }
}
