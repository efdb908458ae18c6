package app.bridge;

import com.jalvalia.mobile.MainActivity;

public final class DeferredPrint implements Runnable {
  public final JsBridge owner;
  public final long token;
  public final boolean clearFirst;
  public final boolean forceRefresh;

  public DeferredPrint(JsBridge owner, long token, boolean clearFirst, boolean forceRefresh) {
    this.owner = owner;
    this.token = token;
    this.clearFirst = clearFirst;
    this.forceRefresh = forceRefresh;
  }

  @Override public void run() {
    JsBridge bridge = owner;
    long activationToken = token;
    boolean shouldClearFirst = clearFirst;
    boolean shouldForceRefresh = forceRefresh;
    MainActivity activity = bridge.activity;
    if (activationToken == activity.pageGeneration
        && MainActivity.isTrustedWebPage(activity)) {
      if (activity.sunmiScanner == null) {
        activity.sunmiScanner =
            new ScanController(activity, new LocalGateway(activity));
        activity.sunmiScanner.setEnabled(activity.resumed);
      }
      ScanController scanner = activity.sunmiScanner;
      scanner.stop();
      scanner.ready = shouldClearFirst;
      scanner.fallbackEnabled = shouldForceRefresh;
      scanner.bridge.saving = shouldForceRefresh;
      scanner.start();
    }
  }
}
