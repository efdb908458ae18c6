/*
 * Runs one of six small follow-up actions on a stored target, chosen by the integer kind fixed at
 * construction. The actions are closing a Bluetooth socket, advancing a speech queue, recreating
 * an activity that has no web view, clearing three delegate-session fields, finishing an action
 * mode, or clearing a label printer's recovery flag. The target is cast to the type its kind
 * expects, so a mismatched pair fails with ClassCastException only when run.
 */
package app.bridge;

import android.bluetooth.BluetoothSocket;
import android.view.ActionMode;

public final class CleanupRunnable implements Runnable {
    public final Object target;
    public final int kind;

    public CleanupRunnable(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0 -> {
                var bluetoothSocket = (BluetoothSocket) target;
                // A failed close is swallowed so the runnable always finishes.
                try {
                    bluetoothSocket.close();
                } catch (Exception ignored) {
                }
            }
            case 1 -> {
                var receiptSpeaker = ((TtsProgressListener) target).owner;
                // A released speaker is left alone. Otherwise speaking is cleared first so that
                // speakNext can start the next queued utterance.
                if (!receiptSpeaker.released) {
                    receiptSpeaker.speaking = false;
                    receiptSpeaker.speakNext();
                }
            }
            case 2 -> {
                var localWebViewClient = (LocalWebViewClient) target;
                var activity = localWebViewClient.activity;

                if (activity.isActivityAlive()) {
                    if (activity.webView == null) {
                        activity.recreate();
                    }
                }
            }
            case 3 -> {
                var deviceBindingBridge = (DeviceBindingBridge) target;
                // Locking on the bridge lets its other synchronized code see all three fields
                // cleared together.
                synchronized (deviceBindingBridge) {
                    deviceBindingBridge.delegateSession = null;
                    deviceBindingBridge.returnToLoginAction = null;
                    deviceBindingBridge.previousEmployeeToken = null;
                }
            }
            case 4 -> ((ActionMode) target).finish();
            // Every kind other than 0 to 4 lands here.
            default -> {
                var labelPrinterBridge = (LabelPrinterBridge) target;
                labelPrinterBridge.recoveryPending = false;
            }
        }
    }
}
