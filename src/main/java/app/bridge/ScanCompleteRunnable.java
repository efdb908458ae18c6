package app.bridge;

import org.json.JSONObject;

public final class ScanCompleteRunnable implements Runnable {
    public final JsBridge owner;
    public final long generation;
    public final String barcode;
    public final String payload;

    public ScanCompleteRunnable(JsBridge owner, long generation, String barcode, String payload) {
        this.owner = owner;
        this.generation = generation;
        this.barcode = barcode;
        this.payload = payload;
    }

    @Override
    public final void run() {
        // Delivers the result only for the current generation, with the page ready, not in staff
        // mode, a WebView present and the activity alive.
        if (generation == owner.activity.pageGeneration && owner.activity.pageReady && !owner.activity.staffMode && owner.activity.webView != null) {

            if (owner.activity.isActivityAlive()) {
                // JSONObject.quote turns both strings into JS string literals. Optional chaining
                // makes the call a no-op when the page defines no JalvaliaStorageScan.
                String script = "window.JalvaliaStorageScan?.complete(" + JSONObject.quote(barcode) + "," + JSONObject.quote(payload) + ");";
                owner.activity.webView.evaluateJavascript(script, null);
            }
        }
    }
}
