/*
 * Forwards BLE scan callbacks for one BleScanner session to that session's reporter, and does
 * nothing once the session is stopped. Each scan result becomes a device entry through the session
 * owner's toDeviceInfo, using the advertised name when a scan record exists. Scan failures and a
 * SecurityException both end the session through PrinterConnectionManager.fail with the reporter's
 * session id.
 */
package app.bridge;

import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;

public final class BleScanCallback extends ScanCallback {
    public final BleScanner session;

    public BleScanCallback(BleScanner session) {
        this.session = session;
    }

    @Override
    public final void onScanFailed(int err) {
        // BleScanner.close sets stopped before calling stopScan, so a failure delivered after
        // close is ignored.
        if (!this.session.stopped) {
            SessionGuard reporter = this.session.reporter;
            ((PrinterConnectionManager)reporter.owner).fail(reporter.sessionId, "BLE \u641c\u7d22\u5931\u8d25\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5");
        }
    }

    @Override
    public final void onScanResult(int type, ScanResult result) {
        if (!this.session.stopped) {
            try {
                ScanRecord record = result.getScanRecord();
                // getScanRecord can return null; the name is then passed as null and toDeviceInfo
                // decides what to use.
                String advertisedName = record == null ? null : record.getDeviceName();
                DeviceEntry entry = this.session.owner.toDeviceInfo(result.getDevice(), this.session.address, advertisedName, true);
                // toDeviceInfo may reject a device by returning null, and such devices are never
                // reported.
                if (entry != null) {
                    this.session.reporter.putItem(entry);
                }
            }
            catch (SecurityException e) {
                SessionGuard reporter = this.session.reporter;
                ((PrinterConnectionManager)reporter.owner).fail(reporter.sessionId, "\u84dd\u7259\u6743\u9650\u5df2\u5173\u95ed");
            }
        }
    }
}
