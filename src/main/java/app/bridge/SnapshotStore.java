/*
 * Removes the stored original QR and its revision together, but only when the caller's revision
 * equals the stored one, where legacy counts as the stored value when none exists. The compare and
 * the remove run under ScannerBridge.lock, and commit reports whether the write succeeded.
 */
package app.bridge;

import android.content.SharedPreferences;

import java.util.Objects;

public final class SnapshotStore {
    public final SharedPreferences preferences;

    public SnapshotStore(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public boolean clearIfRevision(String revision) {
        synchronized (ScannerBridge.lock) {
            if (Objects.equals(revision, preferences.getString("snapshot-revision", "legacy"))) {
                return preferences.edit().remove("original-qr").remove("snapshot-revision").commit();
            }
            return false;
        }
    }
}
