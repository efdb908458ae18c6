/*
 * Runs one of two steps for the bridge, chosen by mode. Mode 0 builds the storage report and hands
 * it to the UI thread. Any other mode asks the page, through a script, whether the product
 * editor's input named by fieldKey still has focus. Both paths pass on the epoch they were created
 * with, so the follow-up runnable or callback can tie its result to that page generation.
 */
package app.bridge;

import android.view.View;

import java.util.concurrent.atomic.AtomicBoolean;

public final class CheckoutTask implements Runnable {
    public final int mode;
    public final JsBridge owner;
    public final long epoch;
    public final String fieldKey;

    public CheckoutTask(JsBridge owner, long epoch, String fieldKey, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.epoch = epoch;
        this.fieldKey = fieldKey;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                AtomicBoolean running = owner.storageScanRunning;
                try {
                    String report = owner.getStorageReport();
                    owner.activity.runOnUiThread(new ScanCompleteRunnable(owner, epoch, fieldKey, report));
                } finally {
                    // Cleared in finally, so a report that throws still lets the next scan start.
                    running.set(false);
                }
                return;
            }
            default: {
                // epoch must still equal pageGeneration. An older request, a page that is not ready
                // or resumed, or staff mode drops the request silently.
                if (epoch != owner.activity.pageGeneration || !owner.activity.pageReady
                        || owner.activity.staffMode || !owner.activity.resumed
                        || !owner.activity.isActivityAlive()) return;
                View focus = owner.activity.webView;
                // Without window focus the page cannot hold a focused input, so no script is run.
                if (focus == null || !focus.hasWindowFocus()) return;
                // Asks the page whether the product editor field is still the focused input
                String script = "(()=>{const e=document.getElementById('posProductEditor'),f=document.getElementById('posProductEditForm'),a=document.activeElement;return document.visibilityState==='visible'&&!!e?.open&&f?.dataset.mode!==undefined&&f.contains(a)&&a.matches('input,textarea')&&!a.disabled&&!a.readOnly&&(a.name===" + fieldKey + "||a.id===" + fieldKey + ")&&!Array.from(document.querySelectorAll('dialog[open]')).some(d=>d!==e);})()";
                // fieldKey is inserted as-is, so it must already be a JavaScript literal such as a
                // quoted string. The callback receives the script's true or false as JSON text.
                owner.activity.webView.evaluateJavascript(script, new FocusInputCallback(owner, epoch));
                return;
            }
        }
    }
}
