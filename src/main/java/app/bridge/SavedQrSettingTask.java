/*
 * A Consumer that receives the QR setting read back after a restore. It carries the verifier,
 * generation token, expected value, snapshot revision, and the callbacks for the step that
 * follows.
 */
package app.bridge;

import java.util.function.Consumer;

/**
 * Read-back after startScan restored the saved original QR setting. Only a confirmed restore drops
 * that snapshot and goes on to the wanted setting; any other value fails the session.
 */
public final class SavedQrSettingTask implements Consumer {
    public final QrSettingVerifier state;
    public final long token;
    public final Integer saved;
    public final String revision;
    public final ForwardingConsumer onError;
    public final boolean armed;
    public final Runnable onSuccess;

    public SavedQrSettingTask(QrSettingVerifier state, long token, Integer saved, String revision,
                              ForwardingConsumer onError, boolean armed, Runnable onSuccess) {
        this.state = state;
        this.token = token;
        this.saved = saved;
        this.revision = revision;
        this.onError = onError;
        this.armed = armed;
        this.onSuccess = onSuccess;
    }

    @Override
    public void accept(Object object) {
        Integer read = (Integer) object;
        // A stale token stops here with no report, so a superseded session neither fails nor moves
        // on.
        if (!state.isCurrent(token)) return;
        // A null read, or a value that differs, fails the session and leaves the snapshot in
        // place.
        if (read == null || !read.equals(saved)) {
            state.reportFailure(token, onError);
            return;
        }
        // Clears only the snapshot of the revision captured at construction, and does so before
        // the wanted setting is committed.
        state.prefs.clearIfRevision(revision);
        // armed maps to the value 1 and otherwise to 0 for the commit that follows.
        state.commitSetting(token, read, armed ? 1 : 0, onSuccess, onError);
    }
}
