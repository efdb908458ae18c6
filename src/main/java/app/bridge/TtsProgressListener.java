/*
 * Moves utterance events onto the owner's handler: onDone posts a CleanupRunnable with kind 1,
 * onError posts a TaskDispatcher with kind 3 that also gets the callback, and onStart is ignored.
 */
package app.bridge;

import android.speech.tts.UtteranceProgressListener;

public final class TtsProgressListener extends UtteranceProgressListener {
    public final ReceiptSpeaker owner;
    public final ForwardingConsumer callback;

    public TtsProgressListener(ReceiptSpeaker owner, ForwardingConsumer callback) {
        this.owner = owner;
        this.callback = callback;
    }

    @Override
    public final void onStart(String utteranceId) {
    }

    @Override
    public final void onDone(String utteranceId) {
        owner.handler.post(new CleanupRunnable(this, 1));
    }

    @Override
    public final void onError(String utteranceId) {
        owner.handler.post(new TaskDispatcher(this, callback, 3));
    }
}
