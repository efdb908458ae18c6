/*
 * Supplies the keep-going test that LabelCommandTask hands to autoConnect during builtin recovery.
 * It checks the recovery id, the generation and cookie authorization, the session epoch when a
 * database exists, the permissions and the deadline.
 */
package app.bridge;

import android.os.SystemClock;

import java.util.function.BooleanSupplier;

public final class TimeoutCondition implements BooleanSupplier {
    public final LabelPrinterBridge service;
    public final String requestId;
    public final long generation;
    public final String cookie;
    public final long expectedEpoch;
    public final long deadlineMs;

    public TimeoutCondition(LabelPrinterBridge service, String requestId, long generation, String cookie, long expectedEpoch, long deadlineMs) {
        this.service = service;
        this.requestId = requestId;
        this.generation = generation;
        this.cookie = cookie;
        this.expectedEpoch = expectedEpoch;
        this.deadlineMs = deadlineMs;
    }

    // True while this recovery request is still the current one and its deadline has not passed.
    @Override
    public final boolean getAsBoolean() {
        if (requestId.equals(service.recoveryId) && service.isAuthorized(generation, cookie)) {
            // With a database, the session store must exist and its epoch must still equal the one
            // captured for the request; a null store counts as superseded.
            if (service.hasDatabase) {
                DeviceBindingBridge store = service.sessionStore;
                if (store == null || store.currentEpoch() != expectedEpoch) {
                    return false;
                }
            }
            // The comparison is <=, so at deadline 10000 a clock reading of exactly 10000 still
            // passes. Lost permissions also stop the attempt.
            if (service.hasPermissions() && SystemClock.elapsedRealtime() <= deadlineMs) {
                return true;
            }
        }
        return false;
    }
}
