/*
 * Applies DialogStyler's styling to the held dialog each time it is shown, ignoring the interface
 * argument that onShow receives.
 */
package app.bridge;

import android.app.AlertDialog;
import android.content.DialogInterface;

public final class DialogStyleListener implements DialogInterface.OnShowListener {
    public final AlertDialog dialog;

    public DialogStyleListener(AlertDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onShow(DialogInterface ignored) {
        DialogStyler.styleDialog(dialog);
    }
}
