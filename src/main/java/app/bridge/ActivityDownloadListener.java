/*
 * Turns WebView download requests into system downloads. Each URL takes one of three routes: a URL
 * outside the allowed origin goes to another app through an ACTION_VIEW intent, one exact API path
 * starts the activity's update check, and anything else is enqueued in DownloadManager with the
 * page's cookies and user agent. A toast reports whether enqueueing worked.
 */
package app.bridge;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.widget.Toast;

import app.boundary.FeatureFlags;
import app.boundary.ProfilePeer;
import app.webmessage.WebViewCompat;
import com.jalvalia.mobile.MainActivity;

public final class ActivityDownloadListener implements DownloadListener {
    public final MainActivity activity;

    public ActivityDownloadListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType,
            long contentLength) {
        Uri uri = Uri.parse(url);
        if (!MainActivity.isAllowedOrigin(uri)) {
            // Links outside the app are handed to another app
            try {
                // Any failure to start the activity, such as no app handling the URI, is
                // swallowed, and the method returns without downloading either way.
                activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
            } catch (Exception ignored) {
            }
            return;
        }
        // This path is not downloaded; it runs the activity's update check with true and returns.
        if (uri.getPath() != null && uri.getPath().equals("/api/mobile-app/android")) {
            activity.checkForUpdates(true);
            return;
        }
        try {
            DownloadManager.Request request = new DownloadManager.Request(uri).setMimeType(mimeType)
                    .setTitle(URLUtil.guessFileName(url, contentDisposition, mimeType))
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // DownloadManager sends its own HTTP request, so the session cookie has to be copied
            // from the store the page used, which in staff mode is the web view profile's. Without
            // multi-profile support the thrown exception lands in the catch below and nothing is
            // enqueued.
            CookieManager cookieManager;
            if (activity.staffMode) {
                ProfilePeer profile = WebViewCompat.getProfile(activity.webView);
                if (!FeatureFlags.MULTI_PROFILE.isSupported()) {
                    throw FeatureFlags.unsupported();
                }
                cookieManager = profile.profile.getCookieManager();
            } else {
                cookieManager = CookieManager.getInstance();
            }
            String cookie = cookieManager.getCookie(url);
            if (cookie != null && !cookie.isEmpty()) {
                request.addRequestHeader("Cookie", cookie);
            }
            if (userAgent != null && !userAgent.isEmpty()) {
                request.addRequestHeader("User-Agent", userAgent);
            }
            ((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
            activity.showNotice("文件已开始下载", Toast.LENGTH_SHORT, false);
        } catch (Exception e) {
            activity.showNotice("无法开始下载，请稍后重试", Toast.LENGTH_LONG, true);
        }
    }
}
