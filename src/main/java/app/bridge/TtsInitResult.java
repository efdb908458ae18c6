/*
 * Applies the engine's init outcome on the handler thread and does nothing if the speaker was
 * already released. On failure it clears the queued utterances and passes an error message to the
 * callback. On success it attaches a progress listener before speakNext starts the queue.
 */
package app.bridge;

import android.speech.tts.TextToSpeech;

public final class TtsInitResult implements Runnable {
    public final ReceiptSpeaker owner;
    public final int status;
    public final ForwardingConsumer callback;

    public TtsInitResult(ReceiptSpeaker owner, int status, ForwardingConsumer callback) {
        this.owner = owner;
        this.status = status;
        this.callback = callback;
    }

    @Override
    public final void run() {
        ReceiptSpeaker owner = this.owner;
        if (owner.released) {
            return;
        }
        owner.ready = status == TextToSpeech.SUCCESS;
        ForwardingConsumer callback = this.callback;
        if (!owner.ready) {
            owner.queue.clear();
            callback.accept("语音初始化失败，请检查系统语音引擎");
        } else {
            owner.tts.setOnUtteranceProgressListener(new TtsProgressListener(owner, callback));
            owner.speakNext();
        }
    }
}
