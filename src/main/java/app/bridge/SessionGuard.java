/*
 * A small holder whose methods each treat owner as a different type, with sessionId as the
 * staleness check. The context methods keep and check an operator's permissions and lock the
 * guard. The scanner callbacks act on a ScanController and take no lock. putItem merges scan
 * results into a PrinterConnectionManager's device map under that manager's lock. A method used on
 * a guard built for another owner type throws ClassCastException.
 */
package app.bridge;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * owner may be an OperatorContext, ScanController or PrinterConnectionManager, depending on the method;
 * sessionId is matched against the owner's generation or page version so stale callbacks are
 * ignored.
 */
public final class SessionGuard {
  /**
   * Replaced whole by updateContext. The context methods lock the guard while reading it.
   */
  public Object owner;
  public long sessionId;

  public SessionGuard(Object owner, long sessionId) {
    this.owner = owner;
    this.sessionId = sessionId;
  }

  /**
   * Returns the stored context only when every check passes. Otherwise it throws
   * SecurityException, and it never returns null.
   */
  public synchronized OperatorContext requireContext(
    long pageVersion,
    String permission
  ) {
    // Needs the same page version, a context built for that page, an unexpired time and the named
    // permission.
    if (
      pageVersion != sessionId ||
      owner == null ||
      ((OperatorContext) owner).pageVersion != sessionId ||
      System.currentTimeMillis() >= ((OperatorContext) owner).expiresAtMillis ||
      !((OperatorContext) owner).permissions.contains(permission)
    ) throw new SecurityException("当前人员或设备未获授权，请重新连接主机");
    return (OperatorContext) owner;
  }

  /**
   * Also requires checkout_sale. Because Java monitors are reentrant, it can call requireContext
   * while already holding the guard's lock.
   */
  public synchronized void checkCheckout(OperatorContext context) {
    // Compared by identity: a context that has been replaced fails even when its fields are equal.
    if (requireContext(context.pageVersion, "checkout_sale") != context) {
      throw new SecurityException("原人员上下文已失效");
    }
  }

  public synchronized void updateContext(
    JSONObject payload,
    long pageVersion
  ) throws JSONException {
    // A parse failure throws before the assignment, so the previous context stays in place.
    if (pageVersion != sessionId) throw new SecurityException("页面身份已变化");
    // Built with pageVersion, which equals sessionId here, so the page checks in requireContext
    // pass for this context.
    owner = new OperatorContext(payload, pageVersion);
  }

  public void fail(String message) {
    ScanController controller = (ScanController) owner;
    // Ignored once the controller has started a newer session or stopped.
    if (sessionId != controller.generation || !controller.starting) return;
    // stop runs before reportError, so the error arrives after the session has already ended.
    controller.stop();
    controller.reportError(message);
  }

  public void onScannerModel(int model) {
    ScanController controller = (ScanController) owner;
    if (sessionId != controller.generation || !controller.starting) return;
    // Model 100 is treated as having no usable scan head.
    if (model == 100) {
      controller.stop();
      controller.reportError("此设备没有可用的商米扫码头");
      return;
    }
    // Set only for a model other than 100, in a session that is current and still starting.
    controller.modelKnown = true;
    Log.i("DemoSunmiScan", "scanner model=" + model);
    // Sent with a null message, which pushScanStatus turns into JSON null.
    controller.sink.pushScanStatus(
      controller.ready,
      controller.fallbackEnabled,
      null
    );
  }

  public void putItem(final DeviceEntry info) {
    final PrinterConnectionManager controller = (PrinterConnectionManager) owner;
    // Locks the controller rather than the guard, so other code that locks the controller cannot
    // interleave with this check-then-put.
    synchronized (controller) {
      // Holds at most 200 devices; once full, only addresses already listed are updated.
      if (sessionId != controller.generation || !controller.state.equals("scanning") ||
        (controller.devices.size() >= 200 &&
          !controller.devices.containsKey(info.address))) return;
      // An existing address always merges, even when 200 devices are held. For example, an old
      // entry with bonded true merged with a new sighting that has bonded false and discovered
      // true gives both true.
      DeviceEntry old = (DeviceEntry) controller.devices.get(info.address);
      // Bonded and discovered stay true once seen; name, tail and type take the latest
      // values.
      controller.devices.put(info.address, old == null ? info : new DeviceEntry(
        info.address,
        info.name,
        info.tail,
        info.type,
        info.bonded || old.bonded,
        info.discovered || old.discovered
      ));
    }
  }

  /**
   * Leaves owner null and sessionId 0. requireContext then throws until updateContext runs, and
   * updateContext accepts only page version 0.
   */
  public SessionGuard() {}
}
