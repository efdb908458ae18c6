/*
 * Routes each accepted string by kind: 0 adds it to a HashSet, 1 appends it to an ArrayList, 2
 * shows it as a long notice on the JsBridge activity, and any other kind passes it to a
 * GuardedCallback. The target must have the type its kind casts to, or accept throws
 * ClassCastException.
 */
package app.bridge;

import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.function.Consumer;

/** String consumer that adds to a set or list, shows a notice, or forwards to a callback. */
public final class ForwardingConsumer implements Consumer {
  public final Object target;
  public final int kind;

  public ForwardingConsumer(Object target, int kind) {
    this.kind = kind;
    this.target = target;
  }

  @Override public final void accept(Object value) {
    switch (kind) {
      case 0:
        ((HashSet) target).add((String) value);
        break;
      case 1:
        ((ArrayList) target).add((String) value);
        break;
      case 2:
        String finalError = (String) value;
        JsBridge bridge = (JsBridge) target;
        bridge.activity.showNotice(finalError, Toast.LENGTH_LONG, true);
        break;
      default:
        ((GuardedCallback) target).deliver((String) value);
    }
  }
}
