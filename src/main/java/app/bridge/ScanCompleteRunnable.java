package app.bridge;

import org.json.JSONObject;

public final class ScanCompleteRunnable implements Runnable {
    public final JsBridge owner;
    public final long generation;
    public final String barcode;
    public final String payload;

    public ScanCompleteRunnable(JsBridge activityHolder, long generation, String barcode, String payload) {
        this.owner = activityHolder;
        this.generation = generation;
        this.barcode = barcode;
        this.payload = payload;
    }

    @Override
    public final void run() {
        JsBridge activityHolder2 = owner;

        // Delivers the result only for the current generation, with the page ready, not in staff
        // mode, a WebView present and the activity alive.
        if (generation == activityHolder2.activity.pageGeneration && activityHolder2.activity.pageReady && !activityHolder2.activity.staffMode && activityHolder2.activity.webView != null) {

            if (activityHolder2.activity.isActivityAlive()) {
                // JSONObject.quote turns both strings into JS string literals. Optional chaining
                // makes the call a no-op when the page defines no JalvaliaStorageScan.
                String str = "window.JalvaliaStorageScan?.complete(" + JSONObject.quote(barcode) + "," + JSONObject.quote(payload) + ");";
                activityHolder2.activity.webView.evaluateJavascript(str, null);
            }
        }
    }
}
