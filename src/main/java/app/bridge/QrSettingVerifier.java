/*
 * Changes the printer's QR policy and confirms the change by reading it back. A generation token
 * guards every step: callbacks carry the token they were issued with, and they act only while
 * armed is true and generation still equals it. commitSetting first stores the current value and a
 * fresh revision, then sets the requested value and schedules a kind-1 PrintSetupCallback to
 * compare the readback. On any failure, reportFailure calls reloadSetting. reloadSetting
 * invalidates every outstanding token, disarms, and writes the stored original back, scheduling a
 * MatchingCallback for it.
 */
package app.bridge;

import android.content.SharedPreferences;
import android.os.RemoteException;

import app.boundary.PrinterService;

import java.util.UUID;

public final class QrSettingVerifier {
    public final SnapshotStore prefs;
    public final PrinterService service;

    public boolean armed;
    public long generation;

    public QrSettingVerifier(PrinterService service, SnapshotStore prefs) {
        this.service = service;
        this.prefs = prefs;
    }

    public static boolean isValidQrValue(Integer value) {
        // Only 0 and 1 are accepted as policy values. Null or any other number is treated as a
        // failed read.
        return value != null && (value == 0 || value == 1);
    }

    public final boolean isCurrent(long token) {
        return armed && generation == token;
    }

    public final void commitSetting(long token, Integer readback, int requestedSetting,
                                    Runnable onSuccess, ForwardingConsumer onError) {
        PrinterService service = this.service;
        if (!isCurrent(token)) {
            return;
        }
        if (!isValidQrValue(readback)) {
            reportFailure(token, onError);
            return;
        }
        // Already at the requested value, so nothing is written or changed.
        if (readback == requestedSetting) {
            onSuccess.run();
            return;
        }
        try {
            SnapshotStore prefs = this.prefs;
            int original = readback;
            boolean saved;
            // Remember the original value under a fresh revision before changing it.
            synchronized (ScannerBridge.lock) {
                saved = prefs.preferences.edit().putInt("original-qr", original)
                        .putString("snapshot-revision", UUID.randomUUID().toString()).commit();
            }
            if (!saved) {
                reportFailure(token, onError);
                return;
            }
            try {
                ((PrinterService) service.target).setQrPolicy(requestedSetting);
            } catch (RemoteException exception) {
                // The remote failure is rethrown as a RuntimeException, so the outer catch reports
                // it like any other failure.
                throw new IllegalStateException(exception);
            }
            // onError is passed before onSuccess, which selects the readback-checking kind of
            // PrintSetupCallback.
            service.scheduleQuery(new PrintSetupCallback(this, token, requestedSetting, onError, onSuccess));
        } catch (RuntimeException exception) {
            reportFailure(token, onError);
        }
    }

    public final void reportFailure(long token, ForwardingConsumer consumer) {
        if (!isCurrent(token)) {
            return;
        }
        reloadSetting();
        consumer.accept("无法核实本机二维码设置，请重新按扫码键");
    }

    public final void reloadSetting() {
        PrinterService service = this.service;
        SharedPreferences prefs = this.prefs.preferences;
        // Incrementing generation makes every token issued so far stale, including the one
        // reportFailure just checked. Late callbacks from the failed attempt are therefore
        // ignored.
        long token = ++generation;
        armed = false;
        try {
            // An absent key gives null, which fails validation, so nothing is restored.
            Integer saved = prefs.contains("original-qr") ? prefs.getInt("original-qr", -1) : null;
            if (!isValidQrValue(saved)) {
                return;
            }
            // A snapshot saved without a revision reads as "legacy".
            String revision = prefs.getString("snapshot-revision", "legacy");
            int original = saved;
            try {
                ((PrinterService) service.target).setQrPolicy(original);
            } catch (RemoteException exception) {
                throw new IllegalStateException(exception);
            }
            service.scheduleQuery(new MatchingCallback(this, token, saved, revision));
        } catch (RuntimeException ignored) {
        }
    }
}
