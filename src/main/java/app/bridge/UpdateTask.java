/*
 * Mode 0 downloads an update on a worker thread. It clears out old updates, checks for free space,
 * downloads into a temporary .part file, verifies it, renames it to the version-named APK, and
 * records it as the pending update. Any other mode handles a finished update check: it clears
 * updateCheckStarted and sends the release response. It then starts the download when the version
 * code is above 1032048, and otherwise reports that the app is up to date.
 */
package app.bridge;

import android.widget.Toast;

import com.jalvalia.mobile.MainActivity;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

public final class UpdateTask implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public final ReleaseInfo release;

    public UpdateTask(MainActivity activity, ReleaseInfo release, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.release = release;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                ReleaseInfo release = this.release;
                MainActivity activity = this.activity;
                AtomicBoolean guard = activity.downloadGuard;
                File partFile = null;
                try {
                    activity.storageCleaner.cleanupUpdates();
                    File updatesDir = new File(activity.getFilesDir(), "updates");
                    if (!updatesDir.exists() && !updatesDir.mkdirs()) {
                        throw new IllegalStateException("无法创建更新目录");
                    }
                    // The free space needed is twice the release size plus 16 MiB, so a 50 MiB
                    // release needs 116 MiB.
                    if (updatesDir.getUsableSpace() < release.size * 2L + 16777216L) {
                        throw new IllegalStateException("手机空间不足，旧版本继续使用");
                    }
                    // createTempFile picks a unique name, so leftover .part files never collide
                    // with this one.
                    partFile = File.createTempFile("Jalvalia-update-", ".part", updatesDir);
                    File apkFile = new File(updatesDir, "Jalvalia-Android-v" + release.versionName + ".apk");
                    activity.downloadRelease(release, partFile);
                    // Verification runs on the .part file before the rename, so a file that fails
                    // verification never gets the final APK name.
                    activity.verifyApkIdentity(partFile, release.versionCode);
                    // Any older APK with the same version name is deleted first. If that delete
                    // fails, the rename is not attempted.
                    if (apkFile.exists() && !apkFile.delete()) {
                        throw new IllegalStateException("无法替换旧更新");
                    }
                    if (!partFile.renameTo(apkFile)) {
                        throw new IllegalStateException("无法保存更新");
                    }
                    activity.savePendingUpdate(release, apkFile);
                    activity.storageCleaner.markPendingUpdate(apkFile);
                    long size = release.size;
                    activity.reportProgress("ready", size, size, "下载已完成，请确认后立即安装安卓更新。");
                } catch (Exception e) {
                    // Any step that throws, including verification, ends here. The report uses 0
                    // out of the release size, and a MainTask with mode 8 is posted to the UI
                    // thread.
                    activity.reportProgress("failed", 0L, release.size, "下载失败，旧版本不受影响。");
                    activity.runOnUiThread(new MainTask(activity, 8));
                } finally {
                    // After a successful rename, partFile no longer exists, so this only removes
                    // partial or rejected downloads.
                    if (partFile != null && partFile.exists()) {
                        partFile.delete();
                    }
                    // downloadGuard is cleared on every path, whether the download succeeded or
                    // failed.
                    guard.set(false);
                }
                return;
            }
            default: {
                MainActivity activity = this.activity;
                ReleaseInfo release = this.release;
                // updateCheckStarted is cleared even when the activity is no longer alive and
                // nothing else happens.
                activity.updateCheckStarted = false;
                if (activity.isActivityAlive()) {
                    activity.sendReleaseResponse("native-download", release);
                    if (release.versionCode > 1032048) {
                        activity.startSecureDownload(release);
                    } else {
                        activity.reportProgress("current", 0L, 1L, "当前已是最新版本");
                        // The progress report is always sent, but the toast appears only while the
                        // activity is resumed.
                        if (activity.resumed) {
                            activity.showNotice("当前已是最新版本", Toast.LENGTH_SHORT, false);
                        }
                    }
                }
                return;
            }
        }
    }
}
