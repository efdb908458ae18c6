/*
 * Reads the activity through the JsBridge each time it runs, so it acts on whatever activity and
 * speaker are current then, not on those present at construction.
 */
package app.bridge;

import com.jalvalia.mobile.MainActivity;

/**
 * Runs a JsBridge call on the UI thread. Kind 0 runs an update check on the activity. Any other
 * kind releases and clears the receipt speaker, if there is one.
 */
public final class JsBridgeUiTask implements Runnable {
    public final int kind;
    public final JsBridge owner;

    public JsBridgeUiTask(JsBridge owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void run() {
        JsBridge outer = owner;
        switch (kind) {
            case 0:
                // Throws NullPointerException on a null owner before activity is read; the result
                // is discarded.
                outer.getClass();
                outer.activity.checkForUpdates(true);
                return;
            default:
                MainActivity activity = outer.activity;
                ReceiptSpeaker session = activity.receiptSpeaker;
                if (session != null) {
                    session.release();
                    // Cleared after release, so a later run finds no speaker and does nothing
                    // instead of releasing it twice.
                    activity.receiptSpeaker = null;
                }
                return;
        }
    }
}
