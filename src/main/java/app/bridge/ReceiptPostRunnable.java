package app.bridge;

import java.util.ArrayDeque;

public final class ReceiptPostRunnable implements Runnable {
    public final JsBridge owner;
    public final long timestamp;
    public final String code;
    public final String name;
    public final double amount;

    public ReceiptPostRunnable(JsBridge owner, long timestamp, String code, String name, double amount) {
        this.owner = owner;
        this.timestamp = timestamp;
        this.code = code;
        this.name = name;
        this.amount = amount;
    }

    @Override
    public final void run() {
        // Announces only if this post still carries the latest event time and the page is ready,
        // not in staff mode, resumed and alive. Stale or background posts are dropped without
        // speaking.
        if (timestamp == owner.activity.pageGeneration && owner.activity.pageReady && !owner.activity.staffMode && owner.activity.resumed && owner.activity.isActivityAlive()) {
            // The speaker is created on the first receipt and reused after that.
            if (owner.activity.receiptSpeaker == null) {
                owner.activity.receiptSpeaker = new ReceiptSpeaker(
                        owner.activity,
                        new ForwardingConsumer(owner, 2)
                );
            }

            ReceiptSpeaker speaker = owner.activity.receiptSpeaker;
            float amount = (float) this.amount;
            // A released speaker drops the receipt without speaking it.
            if (!speaker.released) {
                ArrayDeque queue = speaker.queue;
                // Too many pending announcements: tell the user instead of queueing more
                if (queue.size() >= 100) {
                    speaker.errorListener.accept("到账播报较多，请查看收款记录");
                    return;
                }
                queue.addLast(new PaperSpec(this.code, this.name, amount));
                speaker.speakNext();
            }
        }
    }
}
