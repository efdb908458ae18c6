/*
 * Answers binder calls for the scanner callback interface by hand and reduces codes 1 and 2 to an
 * Integer key for the listener: 0 or 1 for two exact result strings, -1 for anything else.
 */
package app.bridge;

import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;

public final class ScannerCallbackStub extends Binder {
  public final HandlerConsumer listener;

  public ScannerCallbackStub(HandlerConsumer listener) {
    this.listener = listener;
  }

  @Override public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
    if (code == INTERFACE_TRANSACTION) {
      if (reply != null) {
        reply.writeString("com.sunmi.scanner.ICallBack");
        return true;
      }
    } else if (code == 1 || code == 2) {
      // A missing or wrong interface token throws here, before the listener is called.
      data.enforceInterface("com.sunmi.scanner.ICallBack");
      Integer key = -1;
      // Code 1 reads a presence flag, then two class names that must both equal the result entity
      // name before the value is read; for example a value of "293=1" gives key 1, and any other
      // value, absent flag or mismatched class gives -1.
      if (code == 1 && data.readInt() == 1) {
        String entityClass1 = data.readString();
        String entityClass2 = data.readString();
        if ("com.sunmi.scanner.entity.Result".equals(entityClass1) && entityClass1.equals(entityClass2)) {
          String result = data.readString();
          key = "293=0".equals(result) ? 0 : "293=1".equals(result) ? 1 : -1;
        }
      } else if (code == 2) {
        // The int argument is read and discarded.
        data.readInt();
      }
      listener.accept(key);
      if (reply != null) reply.writeNoException();
      return true;
    } else {
      return super.onTransact(code, data, reply, flags);
    }
    // Reached only when INTERFACE_TRANSACTION arrives with a null reply parcel.
    return true;
  }
}
