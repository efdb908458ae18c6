/*
 * Passes a dialog's cancel event to the held activity's clearPendingUpdate; it does not fire when
 * the dialog closes through a button.
 */
package app.bridge;

import android.content.DialogInterface;

import com.jalvalia.mobile.MainActivity;

public final class DialogCancelListener implements DialogInterface.OnCancelListener {
    public final MainActivity activity;

    public DialogCancelListener(MainActivity activity) { this.activity = activity; }

    @Override
    public final void onCancel(DialogInterface dialog) { activity.clearPendingUpdate(); }
}
