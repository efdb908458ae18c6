/*
 * Handles a dialog button click according to action. 0 finishes the activity, 1 clears the pending
 * update and 2 opens the system screen that allows installs from this package. Any other value
 * tries to open text-to-speech data installation. The which argument is ignored, so each listener
 * serves only the button it is attached to.
 */
package app.bridge;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.jalvalia.mobile.MainActivity;

public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final int action;
    public final MainActivity activity;

    public DialogClickListener(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.action) {
            case 0: {
                activity.finish();
                return;
            }
            case 1: {
                activity.clearPendingUpdate();
                return;
            }
            case 2: {
                activity.startActivity(new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES", Uri.parse("package:" + activity.getPackageName())));
                return;
            }
            default: {
                // Screens are tried in order: TTS data install, then TTS settings, then general
                // settings. Each is checked with resolveActivity before being started.
                Intent intent = new Intent("android.speech.tts.engine.INSTALL_TTS_DATA");
                try {
                    if (intent.resolveActivity(activity.getPackageManager()) != null) {
                        activity.startActivity(intent);
                    } else {
                        Intent settings = new Intent("com.android.settings.TTS_SETTINGS");
                        if (settings.resolveActivity(activity.getPackageManager()) == null) {
                            settings = new Intent("android.settings.SETTINGS");
                        }
                        activity.startActivity(settings);
                    }
                }
                catch (Exception e) {
                    activity.showNotice("\u65e0\u6cd5\u6253\u5f00\u8bed\u97f3\u8bbe\u7f6e\uff0c\u8bf7\u5728\u624b\u673a\u8bbe\u7f6e\u4e2d\u641c\u7d22\u201c\u6587\u5b57\u8f6c\u8bed\u97f3\u201d", Toast.LENGTH_LONG, true);
                }
                return;
            }
        }
    }
}
