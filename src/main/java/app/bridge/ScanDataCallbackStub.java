/*
 * Implements the scan callback by hand as a raw Binder. Interface queries are answered with the
 * callback descriptor, and the first call transaction is unpacked as content, a byte array and a
 * type. The result is then posted to the owner's Handler, so the listener runs on that handler's
 * thread rather than the Binder thread.
 */
package app.bridge;

import android.os.Binder;
import android.os.Handler;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;

/** com.sunmi.scanner.IDataCallback 的 Binder 实现，把扫码结果交给宿主的 Handler 回调。 */
public final class ScanDataCallbackStub extends Binder {
    public final ScannerBridge owner;
    public final boolean filterEmptyType;
    public final GuardedCallback listener;
    public ScanDataCallbackStub(ScannerBridge owner, boolean filterEmptyType, GuardedCallback listener) { this.owner = owner; this.filterEmptyType = filterEmptyType; this.listener = listener; }

    @Override public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code == INTERFACE_TRANSACTION) { if (reply != null) reply.writeString("com.sunmi.scanner.IDataCallback"); return true; }
        // Any code other than the first call is left to Binder's default handling.
        if (code != FIRST_CALL_TRANSACTION) return super.onTransact(code, data, reply, flags);
        data.enforceInterface("com.sunmi.scanner.IDataCallback");
        String content = data.readString();
        // The byte array is read only to advance the parcel, so the type string is read from its
        // correct position.
        data.createByteArray();
        String type = data.readString();
        Log.i("JalvaliaSunmiScan", "callback type=" + type + " length=" + (content == null ? 0 : content.length()));
        // A null or empty type becomes the filtered marker only when filtering is enabled.
        if (filterEmptyType && (type == null || type.isEmpty())) type = "SUNMI_FILTERED";
        ((Handler) owner.host).post(new CallbackTask(listener, content, type));
        // Writing no-exception lets a caller that expects a reply parcel read it as a normal
        // return.
        if (reply != null) reply.writeNoException();
        return true;
    }
}
