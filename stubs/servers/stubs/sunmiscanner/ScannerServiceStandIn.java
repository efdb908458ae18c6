// Stand-in for the Sunmi handheld's scanner service (com.sunmi.scanner/.service.ScannerService), a
// device service the app binds with the action com.sunmi.scanner.IScanInterface. A plain Binder
// that answers the command codes the app sends: 4 model, 17/18 register/unregister the data
// callback, 2/3 start/stop a scan, 6 set and 7 read the QR setting (answered on the ICallBack).
package stubs.sunmiscanner;

import android.os.*;
import java.util.*;
import java.util.concurrent.*;

public final class ScannerServiceStandIn extends Binder {
  static final String TOKEN = "com.sunmi.scanner.IScanInterface";
  public final int model;
  /** Each command code received, in order, with its string argument where it has one. */
  public final List<String> commands = new CopyOnWriteArrayList<>();
  public int qrSetting;
  public boolean scanning;
  /** A service whose QR setting is fixed: command 6 changes nothing. */
  public boolean qrFixed;
  IBinder dataCallback;

  public ScannerServiceStandIn(int model, int qrSetting) {
    this.model = model;
    this.qrSetting = qrSetting;
  }

  @Override protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
    if (code < 2 || code > 18) return super.onTransact(code, data, reply, flags);
    data.enforceInterface(TOKEN);
    String argument = code == 6 || code == 7 || code == 17 || code == 18 ? data.readString() : null;
    commands.add(argument == null ? String.valueOf(code) : code + ":" + argument);
    IBinder callback = code == 7 || code == 17 ? data.readStrongBinder() : null;
    reply.writeNoException();
    switch (code) {
      case 4: reply.writeInt(model); break;
      case 17: dataCallback = callback; reply.writeInt(0); break;
      case 18: dataCallback = null; reply.writeInt(0); break;
      case 2: scanning = true; break;
      case 3: scanning = false; break;
      case 6: if (!qrFixed) qrSetting = argument.endsWith("=1;") ? 1 : 0; break;
      case 7: answerSetting(callback); break;
      default: break;
    }
    return true;
  }

  void answerSetting(IBinder callback) throws RemoteException {
    Parcel answer = Parcel.obtain();
    try {
      answer.writeInterfaceToken("com.sunmi.scanner.ICallBack");
      answer.writeInt(1);
      answer.writeString("com.sunmi.scanner.entity.Result");
      answer.writeString("com.sunmi.scanner.entity.Result");
      answer.writeString("293=" + qrSetting);
      callback.transact(1, answer, null, FLAG_ONEWAY);
    } finally {
      answer.recycle();
    }
  }

  /** The scan head read a code: hands it to the registered data callback while a scan runs. */
  public void read(String content, String type) throws RemoteException {
    if (!scanning || dataCallback == null) throw new IllegalStateException("no scan running");
    Parcel result = Parcel.obtain();
    try {
      result.writeInterfaceToken("com.sunmi.scanner.IDataCallback");
      result.writeString(content);
      result.writeByteArray(new byte[0]);
      result.writeString(type);
      dataCallback.transact(FIRST_CALL_TRANSACTION, result, null, FLAG_ONEWAY);
    } finally {
      result.recycle();
    }
  }
}
