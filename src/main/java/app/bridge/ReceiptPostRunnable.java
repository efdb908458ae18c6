package app.bridge;

import java.util.ArrayDeque;

public final class ReceiptPostRunnable implements Runnable {
    public final JsBridge owner;
    public final long generation;
    public final String text;
    public final String languageTag;
    public final double rate;

    public ReceiptPostRunnable(JsBridge owner, long generation, String text, String languageTag, double rate) {
        this.owner = owner;
        this.generation = generation;
        this.text = text;
        this.languageTag = languageTag;
        this.rate = rate;
    }

    @Override
    public final void run() {
        // Announces only if this post still carries the current page generation and the page is ready,
        // not in staff mode, resumed and alive. Stale or background posts are dropped without
        // speaking.
        if (generation == owner.activity.pageGeneration && owner.activity.pageReady && !owner.activity.staffMode && owner.activity.resumed && owner.activity.isActivityAlive()) {
            // The speaker is created on the first receipt and reused after that.
            if (owner.activity.receiptSpeaker == null) {
                owner.activity.receiptSpeaker = new ReceiptSpeaker(
                        owner.activity,
                        new ForwardingConsumer(owner, 2)
                );
            }

            ReceiptSpeaker speaker = owner.activity.receiptSpeaker;
                        // A released speaker drops the receipt without speaking it.
            if (!speaker.released) {
                ArrayDeque queue = speaker.queue;
                // Too many pending announcements: tell the user instead of queueing more
                if (queue.size() >= 100) {
                    speaker.errorListener.accept("到账播报较多，请查看收款记录");
                    return;
                }
                queue.addLast(new Utterance(text, languageTag, (float) rate));
                speaker.speakNext();
            }
        }
    }
}
