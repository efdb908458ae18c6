/*
 * Receives the TextToSpeech init status and posts it to the owner's handler as a TtsInitResult, so
 * readiness and the queue are updated on that handler's thread.
 */
package app.bridge;

import android.speech.tts.TextToSpeech;

public final class TtsInitListener implements TextToSpeech.OnInitListener {
    public final ReceiptSpeaker owner;
    public final ForwardingConsumer callback;

    public TtsInitListener(ReceiptSpeaker owner, ForwardingConsumer callback) {
        this.owner = owner;
        this.callback = callback;
    }

    @Override
    public final void onInit(int status) {
        owner.handler.post(new TtsInitResult(owner, status, callback));
    }
}
