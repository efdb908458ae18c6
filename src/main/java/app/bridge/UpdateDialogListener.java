/*
 * Clicking either button of the update dialog starts the secure download of the release it was
 * created with, because which is not checked.
 */
package app.bridge;

import android.content.DialogInterface;

import com.jalvalia.mobile.MainActivity;

public final class UpdateDialogListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final ReleaseInfo release;

    public UpdateDialogListener(MainActivity activity, ReleaseInfo update) {
        this.activity = activity;
        this.release = update;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.activity.startSecureDownload(this.release);
    }
}
