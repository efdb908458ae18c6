/*
 * Steers the activity's WebView through navigation, page loads and failures. Link navigation is
 * routed between the local employee page, staff-mode lockdown, the local server, the app's own
 * https site and external apps. A page start clears per-page printer, scanner, binding and
 * permission state, and a page finish re-enables local features and announces the native layer to
 * allowed origins. Renderer crashes, certificate errors and main-frame load errors are handled
 * here, including one automatic rebuild of the local server.
 */
package app.bridge;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.util.Log;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.jalvalia.mobile.MainActivity;

import java.util.Locale;

import org.json.JSONObject;

public final class LocalWebViewClient extends WebViewClient {
    public final MainActivity activity;

    public LocalWebViewClient(MainActivity hostActivity) {
        activity = hostActivity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Outside staff mode, a main-frame request for the local /employee or /employee.html page
        // is redirected to a login page instead of opening.
        Uri uri = request.getUrl();
        if (request.isForMainFrame() && activity.isLocalServerUri(uri) &&
                ("/employee".equals(uri.getPath()) || "/employee.html".equals(uri.getPath()))) {
            if (activity.staffMode) return false;
            LocalUiServer server = activity.localServer;
            // The local login page is used while the local server runs; otherwise the remote
            // site's /login path is built with query and fragment cleared.
            String target = server != null && server.isRunning()
                ? activity.localServer.localUrl() + "login"
                : Uri.parse("https://shopapp.example/").buildUpon().path("/login").clearQuery().fragment(null).build().toString();
            view.loadUrl(target);
            return true;
        }
        if (activity.staffMode) {
            if (request.isForMainFrame() && activity.isLocalServerUri(uri) &&
                    ("/employee".equals(uri.getPath()) || "/employee.html".equals(uri.getPath()))) {
                return false;
            }
            // In staff mode any other link navigation is cancelled and the device-binding session
            // reset, so the staff page stays put.
            if (activity.deviceBinding != null) activity.deviceBinding.resetSession();
            return true;
        }
        if (activity.isLocalServerUri(uri)) return false;
        // Pages on the app's own https origin stay inside the WebView.
        if (uri != null && uri.getHost() != null && "https".equalsIgnoreCase(uri.getScheme())) {
            String host = uri.getHost().toLowerCase(Locale.ROOT);
            if ("shopapp.example".equals(host) || host.endsWith(".shopapp.example")) return false;
        }
        // Everything else goes to the system as a VIEW intent; if nothing can take it, a notice is
        // shown instead.
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (Exception ignored) {
            activity.showNotice("无法打开这个外部地址", Toast.LENGTH_LONG, true);
        }
        return true;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // Text selection on the custom WebView is reset and enabled only for pages served by the
        // local server.
        boolean local = activity.isLocalServerUri(Uri.parse(url));
        if (view instanceof SelectionWebView) {
            SelectionWebView selectionView = (SelectionWebView) view;
            selectionView.resetState();
            selectionView.enabled = local;
        }
        if (activity.labelPrinterBridge != null) {
            // The label printer's request generation advances and its callbacks, authority,
            // resource id and cookie are cleared, so nothing carries into the next page.
            activity.labelPrinterBridge.requestGeneration += 1L;
            activity.labelPrinterBridge.onPermissionGranted = null;
            activity.labelPrinterBridge.onPermissionDenied = null;
            activity.labelPrinterBridge.recoveryAuthority = null;
            activity.labelPrinterBridge.currentResourceId = "";
            activity.labelPrinterBridge.currentCookie = "";
            activity.labelPrinterBridge.printerManager.reset();
        }
        if (activity.receiptPrinterBridge != null) activity.receiptPrinterBridge.invalidate();
        activity.pageReady = false;
        activity.pageGeneration += 1L;
        if (activity.sunmiScanner != null) {
            activity.sunmiScanner.stop();
            activity.sunmiScanner.ready = false;
        }
        if (activity.deviceBinding != null) activity.deviceBinding.resetSession();
        // Any open file chooser is answered with null and a pending web permission request is
        // denied, so neither outlives the old page.
        activity.permissionSessionId = -1;
        activity.deliverFileChooserResult(null);
        if (activity.pendingPermissionRequest != null) {
            activity.pendingPermissionRequest.deny();
            activity.pendingPermissionRequest = null;
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        Uri uri = Uri.parse(url);
        boolean local = activity.isLocalServerUri(uri);
        if (view instanceof SelectionWebView) {
            SelectionWebView selectionView = (SelectionWebView) view;
            selectionView.enabled = local;
            if (!local) selectionView.resetState();
        }
        // Readiness holds only outside staff mode and only on a local page.
        activity.pageReady = !activity.staffMode && activity.isLocalServerUri(uri);
        if (MainActivity.isLoginUrl(url)) {
            // Clearing history on the login page means Back cannot return to pages from the
            // earlier session.
            view.clearHistory();
        }
        // A finished local page re-arms the one-time server rebuild in onReceivedError.
        if (activity.isLocalServerUri(uri)) activity.localServerRestarted = false;
        if (activity.isAllowedOrigin(uri)) {
            MainActivity.applyLargeTextClass(activity, view);
            // JSONObject.quote makes the version JSON text a JavaScript string literal, which
            // JSON.parse in the page turns back into the event detail.
            String versionJson = JSONObject.quote(MainActivity.buildVersionInfo(activity));
            view.evaluateJavascript(
                "window.dispatchEvent(new CustomEvent('jalvalia-native-ready',{detail:JSON.parse(" + versionJson + ")}));",
                null
            );
        }
    }

    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        // Only the main WebView clears shared page, scanner, binding and printer state; any other
        // crashed view is just removed.
        boolean primary = view == activity.webView;
        if (primary) {
            activity.webView = null;
            activity.pageReady = false;
            if (activity.deviceBinding != null) activity.deviceBinding.resetSession();
            if (activity.sunmiScanner != null) {
                activity.sunmiScanner.stop();
                activity.sunmiScanner.ready = false;
            }
            if (activity.receiptPrinterBridge != null) activity.receiptPrinterBridge.invalidate();
        }
        // The view is removed and destroyed in every case since its renderer is gone; returning
        // true tells WebView the crash was handled, so the app keeps running.
        activity.rootLayout.removeView(view);
        view.destroy();
        if (primary && activity.isActivityAlive()) {
            Log.w("ShopApp", "Web renderer exited; restoring the local interface");
            activity.mainHandler.post(new CleanupRunnable(this, 2));
        }
        return true;
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // Every certificate error cancels the load; no path proceeds, and the dialog only explains
        // the stop.
        handler.cancel();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
            .setTitle("安全连接失败")
            .setMessage("网站证书校验没有通过，软件已停止连接。请检查手机日期和网络后重试。")
            .setPositiveButton("知道了", null);
        activity.createDialog(builder);
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // Subframe and subresource failures are ignored; only main-frame errors reach the handling
        // below.
        if (!request.isForMainFrame()) return;
        Uri requestUri = request.getUrl();
        // The local server is rebuilt once. localServerRestarted is cleared only after a local page
        // finishes, so a second failure before then only shows the generic notice.
        if (requestUri != null && "127.0.0.1".equals(requestUri.getHost()) && !activity.localServerRestarted) {
            // The flag is set before rebuilding, so a failed rebuild does not start another one.
            activity.localServerRestarted = true;
            try {
                // The old server is stopped first; start returns the base URL the page or staff
                // session reopens at.
                if (activity.localServer != null) activity.localServer.stop();
                activity.localServer = new LocalUiServer(activity);
                String localUrl = activity.localServer.start();
                if (activity.staffMode) {
                    try {
                        // A staff session that fails to reopen only shows its error; the rebuilt
                        // server stays and the restart notice still appears.
                        activity.openStaffSession(localUrl + "employee", activity.staffAccount, activity.staffDevice, null);
                    } catch (Exception staffError) {
                        activity.showNotice(staffError.getMessage(), Toast.LENGTH_LONG, true);
                    }
                } else {
                    view.loadUrl(localUrl);
                }
                activity.showNotice("本机界面已自动重新启动", Toast.LENGTH_SHORT, false);
            } catch (Exception recoveryError) {
                // If the rebuild fails, staff mode keeps its data and asks for the entry to be
                // reopened, while normal mode falls back to the remote site.
                if (activity.staffMode) {
                    activity.showNotice("员工界面未能恢复，请重新打开员工入口。原资料已保留。", Toast.LENGTH_LONG, true);
                } else {
                    view.loadUrl("https://shopapp.example/");
                    activity.showNotice("本机界面暂时无法启动，已切换到联网模式", Toast.LENGTH_LONG, true);
                }
            }
            return;
        }
        activity.showNotice("页面暂时无法连接，请检查网络后重试", Toast.LENGTH_LONG, true);
    }
}
