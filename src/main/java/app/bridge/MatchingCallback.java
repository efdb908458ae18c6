/*
 * Captures the verifier, generation token, expected value and snapshot revision at construction.
 * The token is compared with the verifier's generation as it stands when the value arrives.
 */
package app.bridge;

import java.util.function.Consumer;

/**
 * Read-back after reloadSetting restored the saved QR setting: the snapshot of that revision is
 * dropped once the original value is confirmed and no later attempt has started.
 */
public final class MatchingCallback implements Consumer {
    public final QrSettingVerifier state;
    public final long token;
    public final Integer saved;
    public final String revision;

    public MatchingCallback(QrSettingVerifier state, long token, Integer saved, String revision) {
        this.state = state;
        this.token = token;
        this.saved = saved;
        this.revision = revision;
    }

    @Override
    public void accept(Object object) {
        // saved.equals returns false for null or a non-Integer, so an unreadable value keeps the
        // snapshot, and so does a stale token.
        if (token == state.generation && saved.equals(object)) state.prefs.clearIfRevision(revision);
    }
}
