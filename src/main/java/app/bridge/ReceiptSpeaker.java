/*
 * Plays spoken receipts through Android text-to-speech, one queued utterance at a time.
 * speakNext() starts the head of the queue only when the engine is ready, nothing is playing and
 * the speaker has not been released. A language failure or an engine failure drops the whole queue
 * and reports a message to the error listener. release() tears down the engine and any pending
 * handler work.
 */
package app.bridge;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import java.util.ArrayDeque;
import java.util.Locale;

/**
 * Speaks queued Utterance entries one at a time. The handler is bound to the main looper.
 */
public final class ReceiptSpeaker {
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final ArrayDeque queue = new ArrayDeque<>();
    public final ForwardingConsumer errorListener;

    public TextToSpeech tts;
    public boolean ready;
    public boolean speaking;
    public boolean released;
    public int utteranceCounter;

    public ReceiptSpeaker(Context context, ForwardingConsumer errorListener) {
        this.errorListener = errorListener;
        tts = new TextToSpeech(context.getApplicationContext(), new TtsInitListener(this, errorListener));
    }

    public final void release() {
        // Setting released first makes any later speakNext() return before it would touch the
        // nulled engine.
        released = true;
        queue.clear();
        handler.removeCallbacksAndMessages(null);
        if (tts != null) {
            tts.stop();
            tts.shutdown();
            tts = null;
        }
    }

    public final void speakNext() {
        if (released || !ready || speaking || queue.isEmpty()) {
            return;
        }
        Utterance utterance = (Utterance) queue.removeFirst();
        int languageResult = tts.setLanguage(Locale.forLanguageTag(utterance.languageTag));
        // -1: language data missing, -2: language not supported
        if (languageResult == TextToSpeech.LANG_MISSING_DATA || languageResult == TextToSpeech.LANG_NOT_SUPPORTED) {
            queue.clear();
            errorListener.accept("缺少所选语言的语音包，请在手机系统语音设置中安装");
            return;
        }
        tts.setSpeechRate(utterance.rate);
        // speaking is set before speak() and is not cleared here on success, so later calls return
        // early while it stays set.
        speaking = true;
        Bundle extras = new Bundle();
        utteranceCounter++;
        // Ids count up from one per speaker, giving mp-receipt-1, mp-receipt-2 and so on.
        String utteranceId = "mp-receipt-" + utteranceCounter;
        if (tts.speak(utterance.text, TextToSpeech.QUEUE_ADD, extras, utteranceId) == TextToSpeech.ERROR) {
            speaking = false;
            queue.clear();
            errorListener.accept("到账语音未能播放，请检查系统语音设置");
        }
    }
}
