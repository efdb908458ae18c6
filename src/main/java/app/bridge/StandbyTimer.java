/*
 * Logs how many milliseconds passed on the elapsedRealtime clock between startMs and the moment
 * this runnable runs.
 */
package app.bridge;

import android.os.SystemClock;
import android.util.Log;

public final class StandbyTimer implements Runnable {
    public final long startMs;

    public StandbyTimer(long startMs) {
        this.startMs = startMs;
    }

    @Override
    public final void run() {
        // startMs must come from SystemClock.elapsedRealtime for the difference to mean anything.
        Log.i("AcmePrinterTiming", "builtin standby ready ms=" + (SystemClock.elapsedRealtime() - startMs));
    }
}
