/*
 * Drops a dismissed dialog from the activity's bookkeeping: both dialog lists, currentDialog and
 * lastDialog. The dialog compared is the one captured at construction, not the DialogInterface
 * argument.
 */
package app.bridge;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.jalvalia.mobile.MainActivity;

import java.util.ArrayList;

public final class DismissListener implements DialogInterface.OnDismissListener {
    public final MainActivity activity;
    public final AlertDialog dialog;

    public DismissListener(MainActivity activity, AlertDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        ArrayList<AlertDialog> dialogs = activity.dialogs;
        AlertDialog alertDialog = this.dialog;
        // ArrayList.remove leaves a list unchanged when the dialog is absent, so a repeated
        // dismiss changes nothing.
        dialogs.remove(alertDialog);
        activity.deferredDialogs.remove(alertDialog);
        // Reference comparison: currentDialog is cleared only when it is this exact dialog.
        if (activity.currentDialog == alertDialog) {
            activity.currentDialog = null;
        }
        if (activity.lastDialog == alertDialog) {
            // installRequestId belongs to lastDialog and is dropped along with it.
            activity.lastDialog = null;
            activity.installRequestId = null;
        }
    }
}
