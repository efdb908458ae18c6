/*
 * Handles WebView chrome events for the main activity: it logs startup timing messages from the
 * local server, passes permission requests to the UI thread, and opens file choosers. For a
 * chooser it stores the WebView callback and a device epoch on the activity. Requests that accept
 * only images go to a photo picker or to the camera permission flow, and everything else goes to
 * WebView's own chooser intent. Results return to the activity under request codes 0x1005 and
 * 0x1007, or under permission code 4201.
 */
package app.bridge;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Toast;

import com.jalvalia.mobile.MainActivity;

import java.util.Locale;

public final class ChromeClientHandler extends WebChromeClient {
    public final MainActivity activity;

    public ChromeClientHandler(MainActivity activity) { this.activity = activity; }

    /**
     * A blank 1x1 bitmap takes the place of WebView's default video poster.
     */
    @Override public Bitmap getDefaultVideoPoster() {
        return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
    }

    @Override public boolean onConsoleMessage(ConsoleMessage m) {
        // Only messages shaped like "[JalvaliaStartup] name 123ms" from a local-server page are
        // logged and consumed. All other messages get default handling.
        if (m != null && m.sourceId() != null
            && m.message().matches("\\["
            + "JalvaliaStartup\\] "
            + "[a-z-]+ "
            + "[0-9]+ms")
            && activity.isLocalServerUri(
            Uri.parse(m.sourceId()))) {
            Log.i(
                "AppStartup",
                m.message());
            return true;
        }
        return super.onConsoleMessage(
            m);
    }

    /**
     * WebView may call this off the UI thread, so the request is wrapped in TaskDispatcher kind 5
     * and posted to the UI thread.
     */
    @Override public void onPermissionRequest(PermissionRequest request) {
        activity.runOnUiThread(new TaskDispatcher(this, request, 5));
    }

    @Override public void onPermissionRequestCanceled(PermissionRequest request) {
        // Only a cancel for the request the activity still holds clears it; a cancel for any other
        // request leaves the state alone.
        if (activity.pendingPermissionRequest == request) {
            activity.permissionState = "cancelled";
            activity.pendingPermissionRequest = null;
        }
    }

    @Override public boolean onShowFileChooser(WebView webView, ValueCallback cb, FileChooserParams fcp) {
        // This runs before the new callback is stored, so the null result goes to whatever
        // callback an earlier chooser left behind.
        activity.deliverFileChooserResult(null);
        // Records the device binding's epoch at the moment the chooser opens, or -1 when there is
        // no binding.
        activity.fileChooserSessionId = activity.deviceBinding == null
            ? -1 : activity.deviceBinding.currentEpoch();
        activity.fileChooserCallback = cb;
        String[] ts = fcp.getAcceptTypes();
        // Image picker only when every non-empty accept type is an image
        boolean image = false;
        if (ts != null && ts.length != 0) {
            boolean sawImage = false;
            boolean onlyImages = true;
            for (String t : ts) {
                String type = t == null ? "" : t.trim().toLowerCase(Locale.ROOT);
                if (type.isEmpty()) continue;
                if (!type.startsWith("image/")
                        && !type.matches(".*\\.(jpg|jpeg|png|webp|heic|heif).*")) {
                    onlyImages = false;
                    break;
                }
                sawImage = true;
            }
            image = onlyImages && sawImage;
        }
        // Every failure path hands null to the stored callback, so the page is not left waiting
        // for a result.
        if (!image) {
            try {
                activity.startActivityForResult(fcp.createIntent(), 0x1007);
            } catch (Exception e) {
                activity.deliverFileChooserResult(null);
                activity.showNotice("\u624b\u673a\u6ca1\u6709\u53ef\u7528\u7684\u6587\u4ef6\u9009\u62e9\u5668", Toast.LENGTH_LONG, true);
            }
        } else if (!activity.isActivityAlive()) {
            activity.deliverFileChooserResult(null);
        } else if (fcp.isCaptureEnabled()) {
            // A capture request asks for the camera; the 4201 permission result opens it.
            activity.requestPermissions(new String[] { Manifest.permission.CAMERA }, 4201);
        } else {
            // API 33 and later use the system photo picker; older versions open documents filtered
            // to openable images.
            Intent i = Build.VERSION.SDK_INT >= 33
                ? new Intent(MediaStore.ACTION_PICK_IMAGES).setType("image/*")
                : new Intent(Intent.ACTION_OPEN_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .setType("image/*");
            try {
                activity.startActivityForResult(i, 0x1005);
            } catch (Exception e) {
                try {
                    // If the first picker cannot start, this retries with ACTION_OPEN_DOCUMENT;
                    // below API 33 that repeats the same kind of intent.
                    activity.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE)
                        .setType("image/*"), 0x1005);
                } catch (Exception e2) {
                    activity.deliverFileChooserResult(null);
                    activity.showNotice("\u624b\u673a\u6ca1\u6709\u53ef\u7528\u7684\u56fe\u7247\u9009\u62e9\u5668", Toast.LENGTH_LONG, true);
                }
            }
        }
        // Always true, telling WebView this handler owns the callback.
        return true;
    }
}
