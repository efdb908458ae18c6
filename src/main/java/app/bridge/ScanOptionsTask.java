/*
 * A Runnable that applies the page's scan options to the activity's Sunmi scanner. It creates the
 * scanner on first use, then restarts it with the new ready and fallback flags.
 */
package app.bridge;

import com.jalvalia.mobile.MainActivity;

public final class ScanOptionsTask implements Runnable {
  public final JsBridge owner;
  public final long token;
  public final boolean ready;
  public final boolean fallbackEnabled;

  public ScanOptionsTask(JsBridge owner, long token, boolean ready, boolean fallbackEnabled) {
    this.owner = owner;
    this.token = token;
    this.ready = ready;
    this.fallbackEnabled = fallbackEnabled;
  }

  @Override public void run() {
    MainActivity activity = owner.activity;
    // A token from an older page generation, or a page that is not trusted, makes the run do
    // nothing, so options from a page that has since changed are dropped.
    if (token == activity.pageGeneration
        && MainActivity.isTrustedWebPage(activity)) {
      if (activity.sunmiScanner == null) {
        activity.sunmiScanner =
            new ScanController(activity, new LocalGateway(activity));
        // A new scanner starts enabled only if the activity is resumed at that moment.
        activity.sunmiScanner.setEnabled(activity.resumed);
      }
      ScanController scanner = activity.sunmiScanner;
      // The scanner is stopped before the flags change and started after, so the new ready,
      // fallback and saving values hold for the whole new session.
      scanner.stop();
      scanner.ready = ready;
      scanner.fallbackEnabled = fallbackEnabled;
      scanner.bridge.saving = fallbackEnabled;
      scanner.start();
    }
  }
}
