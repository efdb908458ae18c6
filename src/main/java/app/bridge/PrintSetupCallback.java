/*
 * Receives an Integer readback for QrSettingVerifier. Which of two jobs it does depends on
 * constructor argument order: onSuccess before onError makes kind 0, and onError before onSuccess
 * makes kind 1. Kind 0 hands the value to commitSetting. Kind 1 checks that the value equals
 * requestId, then runs onSuccess or reports failure. Both do nothing once the verifier no longer
 * counts the token as current.
 */
package app.bridge;

import java.util.function.Consumer;

/**
 * Implemented as a raw Consumer, so accept casts its argument to Integer.
 */
public final class PrintSetupCallback implements Consumer {
    public final int kind;
    public final QrSettingVerifier state;
    public final long token;
    public final Runnable onSuccess;
    public final ForwardingConsumer onError;
    public final int requestId;

    public PrintSetupCallback(QrSettingVerifier state, long token, int requestId,
                              ForwardingConsumer onError, Runnable onSuccess) {
        this.kind = 1;
        this.state = state;
        this.token = token;
        this.requestId = requestId;
        this.onError = onError;
        this.onSuccess = onSuccess;
    }

    public PrintSetupCallback(QrSettingVerifier state, long token, int requestId,
                              Runnable onSuccess, ForwardingConsumer onError) {
        this.kind = 0;
        this.state = state;
        this.token = token;
        this.requestId = requestId;
        this.onSuccess = onSuccess;
        this.onError = onError;
    }

    @Override
    public void accept(Object object) {
        switch (this.kind) {
            case 0:
                Integer value = (Integer) object;
                if (state.isCurrent(token)) {
                    state.commitSetting(token, value, requestId, onSuccess, onError);
                    return;
                }
                return;
            default:
                Integer read = (Integer) object;
                if (state.isCurrent(token)) {
                    // The null check comes first because comparing with == unboxes read, and a
                    // null read counts as a failure.
                    if (read != null && read == this.requestId) {
                        this.onSuccess.run();
                    } else {
                        state.reportFailure(token, this.onError);
                    }
                }
        }
    }
}
