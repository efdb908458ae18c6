/*
 * Checks for a newer release. Kind 0 fetches the latest release and posts an UpdateDialogRunnable
 * with the force flag to the UI thread; on any exception it posts this class again with kind 1.
 * Kind 1 clears updateCheckStarted and shows a failure notice only for a forced check while the
 * activity is alive and resumed.
 */
package app.bridge;

import android.widget.Toast;

import com.jalvalia.mobile.MainActivity;

public final class UpdateCheckTask implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final boolean force;

    public UpdateCheckTask(MainActivity activity, boolean force, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.force = force;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                boolean force = this.force;
                MainActivity activity = this.activity;
                try {
                    ReleaseInfo release = MainActivity.fetchLatestRelease();
                    activity.runOnUiThread(new UpdateDialogRunnable(activity, release, force));
                }
                catch (Exception error) {
                    // The failure is handed to the UI thread, where updateCheckStarted is read and
                    // written by the other update tasks.
                    activity.runOnUiThread(new UpdateCheckTask(activity, force, 1));
                }
                return;
            }
            default: {
                MainActivity activity = this.activity;
                boolean force = this.force;
                activity.updateCheckStarted = false;
                // A failed check that was not forced stays silent; only the flag is reset so that
                // a later check can start.
                if (force && activity.isActivityAlive() && activity.resumed) {
                    activity.showNotice("\u68c0\u67e5\u66f4\u65b0\u5931\u8d25\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5", Toast.LENGTH_LONG, true);
                }
            }
        }
    }
}
