/*
 * Hosts a point-of-sale web page in a WebView, normally served by a loopback server started in
 * onCreate, and links it to native features: JavaScript interfaces, printer bridges, a hardware
 * scan key, sounds, file chooser and camera results, runtime permissions and back handling.
 * configureWebView picks the bridges from staffMode and from whether the local server is running.
 * openStaffSession swaps in a separate WebView and device binding. Updates are fetched, downloaded
 * with size and SHA-256 checks, recorded in preferences and checked again, signers included,
 * before install. Dialogs made before onResume are queued, and onDestroy tears down bridges,
 * executors, dialogs and the server.
 */
package com.jalvalia.mobile;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.Toast;

import app.webmessage.WebViewCompat;

import app.boundary.FeatureFlags;
import app.boundary.ProfilePeer;

import app.bridge.ActivityDownloadListener;
import app.bridge.ActivityTask;
import app.bridge.BackCallbackRegistrar;
import app.bridge.BackInvokedHandler;
import app.bridge.BackupSupport;
import app.bridge.CallbackTask;
import app.bridge.CheckoutSession;
import app.bridge.ChromeClientHandler;
import app.bridge.ConditionCheck;
import app.bridge.DelegateSession;
import app.bridge.DeviceBindingBridge;
import app.bridge.DialogClickListener;
import app.bridge.DismissListener;
import app.bridge.DraftStore;
import app.bridge.EdgeToEdgeHelper;
import app.bridge.EmployeeEntryBridge;
import app.bridge.EvalResultCallback;
import app.bridge.GuardedCallback;
import app.bridge.GuardedConnectListener;
import app.bridge.JsBridge;
import app.bridge.KeyboardVisibilityListener;
import app.bridge.LabelPrinterBridge;
import app.bridge.LocalPosDatabase;
import app.bridge.LocalUiServer;
import app.bridge.LocalWebViewClient;
import app.bridge.MainTask;
import app.bridge.PaymentEntryBridge;
import app.bridge.PrinterBinding;
import app.bridge.PrinterConnectionManager;
import app.bridge.ProductSaveQueue;
import app.bridge.ReceiptSpeaker;
import app.bridge.ReleaseInfo;
import app.bridge.RequestTicket;
import app.bridge.ScanController;
import app.bridge.ScannerBridge;
import app.bridge.SelectionWebView;
import app.bridge.SoundLoadListener;
import app.bridge.StorageCleaner;
import app.bridge.TaskDispatcher;
import app.bridge.ToastCallback;
import app.bridge.UpdateCheckTask;
import app.bridge.UpdateTask;
import app.bridge.WebRequestHandler;
import app.bridge.WindowInsetsHandler;


import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most state is held in public mutable fields so the helper objects built with this activity can
 * reach it. Only the volatile fields and the atomic guards are declared for access across threads;
 * the rest should be touched on the main thread.
 */
public final class MainActivity extends Activity {
    /**
     * Passed as the trailing int argument to several helper constructors here, such as the dialog
     * listener, the update tasks and the UI-thread callbacks.
     */
    public static final int NO_VALUE = 0;
    /**
     * Sizes soundIds and soundLoaded, and bounds the loading loop in onCreate, so it must equal
     * the number of raw sound resources listed there.
     */
    private static final int SOUND_COUNT = 5;
    /**
     * Bound to the main looper. The delayed startup update check is posted on it and removed from
     * it in onDestroy.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public LocalUiServer localServer;
    public SelectionWebView webView;
    public LocalPosDatabase mainDatabase;
    public LocalPosDatabase backupDatabase;
    public StorageCleaner storageCleaner;
    public ProductSaveQueue syncRepository;
    public DraftStore draftRepository;
    public DeviceBindingBridge deviceBinding;
    public LabelPrinterBridge labelPrinterBridge;
    public CheckoutSession receiptPrinterBridge;
    public ScannerBridge imageExporter;
    public ReceiptSpeaker receiptSpeaker;
    public FrameLayout rootLayout;
    public View statusBarSpacer;
    public BackInvokedHandler backCallback;
    public PermissionRequest pendingPermissionRequest;
    /**
     * The value -1 means no session. In staff mode the camera-permission result is granted only if
     * deviceBinding.canRetryAuthorize accepts this id.
     */
    public long permissionSessionId = -1L;
    public ValueCallback<Uri[]> fileChooserCallback;
    /**
     * In staff mode it is compared with deviceBinding.currentEpoch() before a chooser result or
     * camera launch goes through. A mismatch turns the result into null.
     */
    public long fileChooserSessionId = -1L;
    /**
     * Set just before the capture intent starts with request 4102. onActivityResult returns it as
     * the selected file and then clears it.
     */
    public Uri cameraOutputUri;

    public boolean started;
    /**
     * True from onResume until onPause. showDialogIfActive and startInstallCheck do nothing while
     * it is false, so work of that kind waits for the next resume.
     */
    public volatile boolean resumed;
    public boolean updateCheckStarted;
    /**
     * startSecureDownload and startInstallCheck both claim this with compareAndSet(false, true).
     * While it is set, neither of them starts another background thread.
     */
    public final AtomicBoolean downloadGuard = new AtomicBoolean();
    public boolean localServerRestarted;
    public boolean installPending;
    public File pendingUpdateFile;
    /**
     * Most recent progress object built by reportProgress, which can run on the download thread.
     */
    public volatile JSONObject lastUpdateProgress;
    public final AtomicBoolean checkGuard = new AtomicBoolean();
    /**
     * Starts as "idle". The camera-permission branch of onRequestPermissionsResult sets it to
     * "granted-runtime" or "denied-runtime".
     */
    public volatile String permissionState = "idle";
    public boolean destroyed;
    /**
     * When true, configureWebView disables form and password saving and autofill, takes cookies
     * from the WebView's own profile, and skips the JalvaliaAndroid interface and the printer
     * bridges.
     */
    public volatile boolean staffMode;
    public String staffAccount;
    public String staffDevice;
    public SoundPool soundPool;
    /**
     * Indexed in the same order as the resource array in onCreate. releaseSounds resets every
     * entry to 0.
     */
    public final int[] soundIds = new int[SOUND_COUNT];
    public final boolean[] soundLoaded = new boolean[SOUND_COUNT];
    /**
     * Every dialog that createDialog registered and that is still live; onDestroy dismisses a copy
     * of this list.
     */
    public final ArrayList<AlertDialog> dialogs = new ArrayList<>();
    /**
     * Subset of dialogs created while not resumed. onResume drains it in creation order.
     */
    public final ArrayList<AlertDialog> deferredDialogs = new ArrayList<>();
    public AlertDialog currentDialog;
    public AlertDialog lastDialog;
    public String installRequestId;
    /**
     * SystemClock.elapsedRealtime() of the last back press that only showed the exit notice; 0
     * means there was none yet.
     */
    public long lastBackTime;
    /**
     * Stops a second JavaScript back probe from starting while one is still being evaluated.
     */
    public boolean backCheckPending;
    public ScanController sunmiScanner;
    public volatile boolean keyboardVisible;
    public volatile boolean pageReady;
    public boolean locationPermissionRequested;
    public volatile long pageGeneration;
    /**
     * Kept as a field so that onDestroy can remove the same Runnable instance from mainHandler.
     */
    public final MainTask startupUpdateCheck = new MainTask(this, 2);

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The status bar colour is reused for statusBarSpacer, and the navigation bar colour for
        // the root and WebView backgrounds, so the edges blend with the page.
        getWindow().setStatusBarColor(Color.rgb(184, 76, 88));
        getWindow().setNavigationBarColor(Color.rgb(255, 248, 242));
        if (Build.VERSION.SDK_INT >= 30) {
            EdgeToEdgeHelper.enableEdgeToEdge(getWindow());
        }
        // Holds the activity monitor that the synchronized releaseSounds also uses, so building
        // the pool and releasing it cannot interleave.
        synchronized (this) {
            try {
                AudioAttributes attributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
                // At most three effects play at once; a fourth request makes SoundPool stop a
                // lower-priority stream.
                soundPool = new SoundPool.Builder().setMaxStreams(3).setAudioAttributes(attributes).build();
                soundPool.setOnLoadCompleteListener(new SoundLoadListener(this));
                int[] resources = new int[] {
                    R.raw.jalvalia_ui_tap_04, R.raw.jalvalia_ui_paper,
                    R.raw.jalvalia_ui_bubble, R.raw.jalvalia_ui_bell, R.raw.jalvalia_ui_mechanical
                };
                for (int i = 0; i < SOUND_COUNT; i++) {
                    // SoundPool loads asynchronously. Each returned id is stored by index, and
                    // completion is reported to the listener registered above.
                    soundIds[i] = soundPool.load(this, resources[i], 1);
                }
            } catch (Exception ignored) { releaseSounds(); }
        }
        mainDatabase = new LocalPosDatabase(getApplicationContext());
        // Opens a second database file with schema version 1; draftRepository below is built on
        // it.
        backupDatabase = new LocalPosDatabase(getApplicationContext(), "product-backup.sqlite", null, 1, 0);
        storageCleaner = new StorageCleaner(getApplicationContext());
        // Runs MainTask code 1 on its own named thread, concurrently with the rest of onCreate.
        new Thread(new MainTask(this, 1), "jalvalia-update-cleanup").start();
        syncRepository = new ProductSaveQueue(getApplicationContext());
        draftRepository = new DraftStore(getApplicationContext(), backupDatabase);
        // Created before configureWebView, which reads deviceBinding and binds it to the page.
        deviceBinding = new DeviceBindingBridge(this, mainDatabase);
        localServer = new LocalUiServer(this);
        String initialUrl;
        try {
            // Must succeed before configureWebView, because every bridge attachment there is gated
            // on localServer.isRunning().
            initialUrl = localServer.start();
        } catch (SecurityException e) {
            createDialog(new AlertDialog.Builder(this).setTitle("软件校验失败")
                .setMessage("请安装官方版本后重试。本机商品、待同步记录及收银数据已保留。")
                .setCancelable(false)
                .setPositiveButton("关闭", new DialogClickListener(this, NO_VALUE)));
            return;
        } catch (Exception e) {
            initialUrl = "https://pos-vendor.example/";
            createDialog(new AlertDialog.Builder(this).setTitle("本机界面启动失败")
                .setMessage("软件无法启动本机离线界面，将暂时连接官网。请重新打开软件；如果仍然出现，请重新安装。")
                .setPositiveButton("知道了", null));
        }
        rootLayout = new FrameLayout(this);
        rootLayout.setBackgroundColor(Color.rgb(255, 248, 242));
        webView = new SelectionWebView(this);
        webView.setDefaultFocusHighlightEnabled(false);
        webView.setBackgroundColor(Color.rgb(255, 248, 242));
        rootLayout.addView(webView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        statusBarSpacer = new View(this);
        statusBarSpacer.setBackgroundColor(Color.rgb(184, 76, 88));
        // The spacer starts at zero height and is added after the WebView, so it is drawn over the
        // WebView's top edge.
        FrameLayout.LayoutParams spacerParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, Gravity.TOP);
        rootLayout.addView(statusBarSpacer, spacerParams);
        setContentView(rootLayout);
        ViewTreeObserver.OnGlobalLayoutListener keyboardListener = new KeyboardVisibilityListener(this);
        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(keyboardListener);
        if (Build.VERSION.SDK_INT >= 30) {
            // On API 30 and later the window is edge to edge, so insets go to WindowInsetsHandler;
            // the request makes the first pass happen right away.
            rootLayout.setOnApplyWindowInsetsListener(new WindowInsetsHandler(this));
            rootLayout.requestApplyInsets();
        }
        // Needs webView, localServer and deviceBinding to exist already.
        configureWebView();
        if (Build.VERSION.SDK_INT >= 33) {
            // API 33 and later deliver back gestures through the OnBackInvokedDispatcher; older
            // releases reach handleBackPress through onBackPressed.
            backCallback = new BackInvokedHandler(this);
            BackCallbackRegistrar.register(getOnBackInvokedDispatcher(), backCallback);
        }
        webView.loadUrl(initialUrl);
        // After 3.5 s the startup update check runs. onDestroy removes it.
        mainHandler.postDelayed(startupUpdateCheck, 3500);
    }

    /**
     * Applies settings, JavaScript interfaces, message listeners and clients to whatever view
     * webView holds at the moment. onCreate calls it, and openStaffSession calls it again after
     * swapping webView and turning on staffMode, so every branch reflects the current mode.
     */
    public final void configureWebView() {
        WebSettings settings = webView.getSettings();
        int zoom = getTextZoomSetting();
        // A stored value of 0 means the user chose no zoom, so the WebView keeps its default.
        if (zoom != 0) settings.setTextZoom(zoom);
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(true);
        settings.setGeolocationEnabled(false);
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        settings.setSafeBrowsingEnabled(true);
        SelectionWebView pageView = webView;
        // The payment entry interface is added only once per WebView.
        if (pageView != null && !pageView.paymentEntryAdded) {
            pageView.paymentEntryAdded = true;
            pageView.addJavascriptInterface(new PaymentEntryBridge(pageView), "JalvaliaPaymentEntry");
        }
        if (staffMode) {
            // Staff pages keep no saved form data or passwords, and the view and all its children
            // are hidden from autofill.
            settings.setSaveFormData(false); settings.setSavePassword(false);
            webView.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        }
        // Appends an app marker and version to the platform user agent, so the server can tell app
        // requests apart.
        settings.setUserAgentString(settings.getUserAgentString() + " JalvaliaAndroid/1.32.48");
        CookieManager cookieManager;
        // Staff pages take the cookie manager of the new WebView's profile, which keeps their
        // cookies apart from the shared store in CookieManager.getInstance().
        if (staffMode) {
            // Staff pages use the cookie store of their own WebView profile.
            ProfilePeer profile = WebViewCompat.getProfile(webView);
            if (!FeatureFlags.MULTI_PROFILE.isSupported()) {
                throw FeatureFlags.unsupported();
            }
            cookieManager = profile.profile.getCookieManager();
        } else {
            cookieManager = CookieManager.getInstance();
        }
        // Cookies are accepted, but third-party cookies are refused for this WebView.
        cookieManager.setAcceptCookie(true); cookieManager.setAcceptThirdPartyCookies(webView, false);
        WebView.setWebContentsDebuggingEnabled(false);
        // Added only outside staff mode. onDestroy removes it by the same name.
        if (!staffMode) webView.addJavascriptInterface(new JsBridge(this), "JalvaliaAndroid");
        if (!staffMode && localServer != null && localServer.isRunning()) {
            Uri sourceUrl = Uri.parse(localServer.localUrl());
            String sourceOrigin = sourceUrl.getScheme() + "://" + sourceUrl.getAuthority();
            LabelPrinterBridge labelBridge = new LabelPrinterBridge(this, webView, sourceOrigin, cookieManager, deviceBinding, staffMode);
            labelPrinterBridge = labelBridge;
            // The message channel is registered only when the WebView supports it, and only the
            // bridge's own base URL is allowed to post on it.
            if (FeatureFlags.isFeatureSupported("WEB_MESSAGE_LISTENER")) {
                Set<String> allowedOrigins = Collections.singleton(labelBridge.baseUrl);
                WebRequestHandler handler = new WebRequestHandler(labelBridge, 2);
                WebViewCompat.addMessageListener(labelBridge.pageSource, "JalvaliaPrinters", allowedOrigins, handler);
            }
            // The receipt printer checkout is created only when BackupSupport.isSunmiDevice()
            // returns true, and it gets its own message channel under the same feature check.
            if (BackupSupport.isSunmiDevice()) {
                CheckoutSession checkout = new CheckoutSession(this, webView, sourceOrigin, cookieManager,
                    new ConditionCheck(this, 2), new MainTask(this, 3));
                receiptPrinterBridge = checkout;
                if (FeatureFlags.isFeatureSupported("WEB_MESSAGE_LISTENER")) {
                    Set<String> allowedOrigins = Collections.singleton(checkout.baseUrl);
                    WebRequestHandler handler = new WebRequestHandler(checkout, 1);
                    WebViewCompat.addMessageListener(checkout.page, "JalvaliaReceiptPrinter", allowedOrigins, handler);
                }
            }
        }
        // The device binding is attached in both modes when the local server runs. Outside staff
        // mode it is first marked as the store home and given an employee entry bridge.
        if (deviceBinding != null && localServer != null && localServer.isRunning()) {
            Uri sourceUrl = Uri.parse(localServer.localUrl());
            String sourceOrigin = sourceUrl.getScheme() + "://" + sourceUrl.getAuthority();
            if (staffMode) deviceBinding.bindPage(webView, sourceOrigin);
            else {
                deviceBinding.storeHomeActive = true;
                deviceBinding.employeeEntry = new EmployeeEntryBridge(this);
                deviceBinding.bindPage(webView, sourceOrigin);
            }
        }
        // Clients and the download listener are set after all interfaces, so they replace any set
        // in an earlier call.
        webView.setWebViewClient(new LocalWebViewClient(this));
        webView.setWebChromeClient(new ChromeClientHandler(this));
        webView.setDownloadListener(new ActivityDownloadListener(this));
    }

    /**
     * Uses the stored zoom if there is one, otherwise the system font scale. A stored 150 maps to
     * 130 and turns the class on; a stored 125 maps to 115 and turns it off. With no stored value
     * and a font scale of 1.3, the percent is 130 and the class is on.
     */
    public static void applyLargeTextClass(MainActivity activity, WebView view) {
        int fontPercent = activity.getTextZoomSetting();
        if (fontPercent == 0) fontPercent = activity.getFontScalePercent();
        view.evaluateJavascript("document.documentElement.classList.toggle('android-large-system-text',"
            + (fontPercent >= 125) + ");", null);
    }

    /**
     * Reads the stored percent and lowers large choices: 125 becomes 115, 150 or 160 becomes 130,
     * 175 or 200 becomes 145. Other values pass through unchanged, and 0 comes back when nothing
     * is stored.
     */
    public final int getTextZoomSetting() {
        int value = getSharedPreferences("jalvalia-display", MODE_PRIVATE).getInt("text_zoom", 0);
        if (value == 125) return 115;
        if (value == 150 || value == 160) return 130;
        if (value == 175 || value == 200) return 145;
        return value;
    }

    public final int getFontScalePercent() {
        // Rounds the configuration font scale to a percent; for example, 1.15 gives 115.
        return Math.round(getResources().getConfiguration().fontScale * 100f);
    }

    /**
     * Safe to call more than once: the arrays are zeroed first, and a null pool returns straight
     * after.
     */
    public final synchronized void releaseSounds() {
        for (int i = 0; i < soundIds.length; i++) { soundLoaded[i] = false; soundIds[i] = 0; }
        SoundPool pool = soundPool;
        if (pool == null) return;
        try { pool.release(); } catch (Exception ignored) {}
        soundPool = null;
    }

    public static void notifyExportComplete(MainActivity activity, String id, String status, String error) {
        // Drops the notice silently unless a page is ready, the activity is alive and staff mode
        // is off.
        if (!activity.pageReady || activity.staffMode || activity.webView == null
            || !activity.isActivityAlive()) return;
        try {
            // JSONObject escapes id, status and error, so the object is inlined as a JavaScript
            // literal; the && guard turns a missing page handler into a no-op.
            JSONObject payload = new JSONObject().put("id", id).put("status", status)
                .put("error", error);
            activity.webView.evaluateJavascript("window.JalvaliaCalculatorExport&&"
                + "window.JalvaliaCalculatorExport.complete(" + payload.toString() + ");", null);
        } catch (Exception ignored) {}
    }

    /**
     * True only for a ready, non-staff page on the loopback server while the activity is alive and
     * the backup database exists. A null page URL is parsed as an empty string, which has no
     * scheme, so the result is false.
     */
    public static boolean isTrustedWebPage(MainActivity activity) {
        return activity.pageReady && !activity.staffMode && activity.webView != null
            && activity.backupDatabase != null && activity.isActivityAlive()
            && activity.isLocalServerUri(Uri.parse(activity.webView.getUrl() != null
                ? activity.webView.getUrl() : ""));
    }

    /**
     * Blocking HTTPS call; Android refuses network access on the main thread, so this must run on
     * a worker. Redirects are not followed, so any status other than 200, including a 3xx, throws.
     */
    public static ReleaseInfo fetchLatestRelease() throws IOException, URISyntaxException, JSONException {
        URL url = new URL("https://pos-vendor.example/api/mobile-app/release");
        if (!"https".equals(url.getProtocol()) || !"pos-vendor.example".equals(url.getHost())) {
            throw new SecurityException("更新地址无效");
        }
        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(8000);
        connection.setReadTimeout(12000);
        connection.setUseCaches(false);
        connection.setRequestProperty("Accept", "application/json");
        try {
            if (connection.getResponseCode() != 200) {
                throw new IllegalStateException("更新服务不可用");
            }
            // The body is capped at 1 MiB by readLimited before it is parsed as JSON into
            // ReleaseInfo.
            return new ReleaseInfo(new JSONObject(readLimited(connection.getInputStream())));
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Writes two lowercase hex digits per byte, so a 32-byte SHA-256 digest gives the 64-character
     * form the update checks expect. The & 0xff mask keeps a negative byte such as -1 as "ff"
     * rather than a sign-extended value.
     */
    public static String toHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte value : bytes) {
            builder.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        }
        return builder.toString();
    }

    /** Reads the whole stream as UTF-8, refusing bodies larger than 1 MiB. */
    public static String readLimited(InputStream stream) throws IOException {
        try (InputStream input = new BufferedInputStream(stream);
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int total = 0;
            int read;
            while ((read = input.read(buffer)) != -1) {
                // The limit is checked before the chunk is written, so at most 1048576 bytes are
                // ever buffered. A body of exactly 1048576 bytes is accepted; one more byte
                // throws.
                total += read;
                if (total > 1048576) {
                    throw new SecurityException("响应过大");
                }
                output.write(buffer, 0, read);
            }
            return output.toString(StandardCharsets.UTF_8.name());
        }
    }

    /**
     * Records the file name, size, expected hash and version code that loadVerifiedPendingUpdate
     * checks later, plus a new random request id. commit() writes synchronously and returns false
     * on failure, which turns into an exception.
     */
    public final void savePendingUpdate(ReleaseInfo release, File file) {
        String requestId = UUID.randomUUID().toString();
        if (!getSharedPreferences("jalvalia-pending-update", MODE_PRIVATE).edit().putString("request_id", requestId)
                .putString("filename", file.getName()).putLong("size", release.size).putString("sha256", release.sha256)
                .putInt("version_code", release.versionCode).commit()) {
            throw new IllegalStateException("无法保存待安装更新信息");
        }
    }

    /** Returns the downloaded update only if its stored metadata and SHA-256 still match. */
    public final File loadVerifiedPendingUpdate() {
        SharedPreferences prefs = getSharedPreferences("jalvalia-pending-update", MODE_PRIVATE);
        // When nothing was stored, this returns null without clearing anything.
        if (!prefs.contains("filename")) {
            return null;
        }
        try {
            String filename = prefs.getString("filename", "");
            String expectedHash = prefs.getString("sha256", "");
            // Used only as a check: a request_id that does not parse as a UUID throws, and the
            // catch below clears the stored entry.
            UUID.fromString(prefs.getString("request_id", ""));
            long size = prefs.getLong("size", 0L);
            // Canonical paths resolve any ".." in the stored name, so comparing the parent
            // directory rejects a file outside files/updates.
            File updatesDir = new File(getFilesDir(), "updates").getCanonicalFile();
            File apkFile = new File(updatesDir, filename).getCanonicalFile();
            // Each check must pass: a name such as Jalvalia-Android-v1.33.0.apk, a regular file, a
            // stored size from 1 byte to 104857600 bytes (100 MiB) that equals the file length, a
            // 64-character lowercase hex hash, and a version code above 1032048. Any failure
            // clears the stored update.
            if (!filename.matches("Jalvalia-Android-v[0-9]+(?:\\.[0-9]+){2}\\.apk")
                    || !updatesDir.equals(apkFile.getParentFile()) || !apkFile.isFile() || size < 1L
                    || size > 104857600L || apkFile.length() != size || !expectedHash.matches("[0-9a-f]{64}")
                    || prefs.getInt("version_code", 0) <= 1032048) {
                clearPendingUpdate();
                return null;
            }
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (InputStream input = new BufferedInputStream(new FileInputStream(apkFile))) {
                byte[] buffer = new byte[32768];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    digest.update(buffer, 0, read);
                }
            }
            // A hash mismatch does not return here; it falls through to clear the stored update
            // and return null.
            if (expectedHash.equals(toHex(digest.digest()))) {
                return apkFile;
            }
        } catch (Exception e) {
            // Any exception is logged without details and also leads to clearing.
            Log.w("Jalvalia", "Pending update could not be verified");
        }
        clearPendingUpdate();
        return null;
    }

    public final void showDialogIfActive(AlertDialog dialog) {
        // Neither of these cases touches the lists; a dialog skipped while paused stays queued
        // only if the caller queued it.
        if (!isActivityAlive() || !resumed) return;
        try {
            dialog.show();
        } catch (WindowManager.BadTokenException ignored) {
            // A stale window token means the dialog can never be shown, so it is removed from both
            // lists and cancelled instead of left queued.
            dialogs.remove(dialog); deferredDialogs.remove(dialog);
            if (currentDialog == dialog) currentDialog = null;
            dialog.cancel();
            Log.w("Jalvalia", "Dialog skipped because its Activity window is no longer valid");
        }
    }

    public final AlertDialog createDialog(AlertDialog.Builder builder) {
        // Returns null when the activity is finishing or destroyed; no dialog is created.
        if (!isActivityAlive()) return null;
        AlertDialog dialog = builder.create(); dialogs.add(dialog);
        // The dismiss listener is attached before showing, so it also covers dialogs dismissed by
        // onDestroy.
        dialog.setOnDismissListener(new DismissListener(this, dialog));
        // Queue the dialog until the Activity is resumed.
        if (resumed) showDialogIfActive(dialog);
        else deferredDialogs.add(dialog);
        // Null means showDialogIfActive dropped the dialog after a bad token. A dialog that is
        // only queued still counts as created.
        return dialogs.contains(dialog) ? dialog : null;
    }

    /** Checks that the downloaded APK is this app, has the expected newer version and the same signers. */
    public final void verifyApkIdentity(File file, int versionCode) throws PackageManager.NameNotFoundException {
        // Reads signing data from the downloaded archive and from the installed app with the same
        // flags, so the two signer arrays can be compared.
        PackageManager packageManager = getPackageManager();
        int sdk = Build.VERSION.SDK_INT;
        // API 28 and later use signingInfo; older releases use the legacy signatures field.
        int flags = sdk >= 28 ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
        PackageInfo archiveInfo = packageManager.getPackageArchiveInfo(file.getAbsolutePath(), flags);
        PackageInfo installedInfo = packageManager.getPackageInfo(getPackageName(), flags);
        // getPackageInfo throws NameNotFoundException if the app's own package is not found. An
        // archive that cannot be parsed yields null and is refused like a different package.
        if (archiveInfo == null || !getPackageName().equals(archiveInfo.packageName)
                || archiveInfo.versionCode != versionCode || versionCode <= 1032048) {
            throw new SecurityException("安装包身份或版本不匹配");
        }
        Signature[] archiveSigners = sdk >= 28
            ? archiveInfo.signingInfo.getApkContentsSigners() : archiveInfo.signatures;
        Signature[] installedSigners = sdk >= 28
            ? installedInfo.signingInfo.getApkContentsSigners() : installedInfo.signatures;
        // Signers are compared as sets, so order does not matter, but the sets must be equal; an
        // empty archive signer array is refused even though two empty sets would be equal.
        if (archiveSigners == null || installedSigners == null || archiveSigners.length == 0
                || !new HashSet<>(Arrays.asList(archiveSigners))
                .equals(new HashSet<>(Arrays.asList(installedSigners)))) {
            throw new SecurityException("安装包签名不匹配");
        }
    }

    /**
     * started is true from onStart to onStop; the camera-permission grant path requires it.
     */
    @Override public final void onStart() { super.onStart(); started = true; }
    @Override public final void onResume() {
        super.onResume();
        resumed = true;
        LabelPrinterBridge bridge = labelPrinterBridge;
        // A standby task is scheduled once per resume: only if the bridge is open, has no
        // database, has no standby already scheduled and its printer is not connected. The flag is
        // set before scheduling, and onStop clears it.
        if (bridge != null && !bridge.closed && !bridge.hasDatabase && !bridge.standbyScheduled
            && !"connected".equals(bridge.printerManager.getState())) {
            if (PrinterBinding.isSunmiV3() && bridge.hasPermissions()) {
                bridge.standbyScheduled = true;
                try {
                    GuardedConnectListener standby = bridge.bridge.prepareStandby();
                    // The standby listener runs through TaskDispatcher mode 6 on the bridge's
                    // handler 30 seconds later, and only when prepareStandby returned one.
                    if (standby != null) bridge.mainHandler.postDelayed(
                        new TaskDispatcher(bridge, standby, 6), 30000);
                } catch (Exception ignored) {}
            }
        }
        // The hardware scan key is only active while resumed; onPause disables it again.
        if (sunmiScanner != null) sunmiScanner.setEnabled(true);
        // Show dialogs queued while the Activity was not resumed.
        ArrayList<AlertDialog> pending = new ArrayList<>(deferredDialogs);
        deferredDialogs.clear();
        for (AlertDialog dialog : pending) showDialogIfActive(dialog);
        // Install resumes only after a pending install and file were recorded and the system now
        // allows this app to request package installs.
        if (installPending && pendingUpdateFile != null && getPackageManager().canRequestPackageInstalls()) {
            installPending = false; startInstallCheck();
        } else if (getSharedPreferences("jalvalia-pending-update", MODE_PRIVATE)
                .getInt("version_code", Integer.MAX_VALUE) <= 1032048) {
            clearPendingUpdate();
        } else if (getSharedPreferences("jalvalia-pending-update", MODE_PRIVATE)
                .contains("filename")) {
            // A stored file name means a download is waiting, so the page is told it is ready at 1
            // of 1.
            reportProgress("ready", 1, 1, "更新已下载，请在账号中心选择安装。");
        }
    }
    /**
     * Clearing resumed first makes any dialog created during pause go to the queue.
     */
    @Override public final void onPause() { resumed = false; if (sunmiScanner != null) sunmiScanner.setEnabled(false); super.onPause(); }
    @Override public final void onStop() {
        // Released when stopped; nothing here builds it again.
        if (receiptSpeaker != null) { receiptSpeaker.release(); receiptSpeaker = null; }
        LabelPrinterBridge bridge = labelPrinterBridge;
        if (bridge != null) {
            bridge.bridge.cancelStandby();
            bridge.standbyScheduled = false;
            // Bumps requestGeneration and drops the permission callbacks, so a printer permission
            // result that arrives after stopping runs neither callback.
            bridge.requestGeneration++; bridge.onPermissionGranted = null; bridge.onPermissionDenied = null;
            // A printer whose label type is "sunmi_builtin_58" uses disconnectUnlessConnected;
            // every other type is fully disconnected.
            if ("sunmi_builtin_58".equals(bridge.printerManager.getLabelType())) {
                bridge.printerManager.disconnectUnlessConnected();
            } else bridge.printerManager.disconnect();
        }
        CheckoutSession checkout = receiptPrinterBridge;
        if (checkout != null) checkout.invalidate();
        started = false;
        // A pending WebView permission request is denied rather than left open across the stop.
        PermissionRequest pending = pendingPermissionRequest; pendingPermissionRequest = null;
        if (pending != null) pending.deny();
        if (webView != null) webView.evaluateJavascript("window.JalvaliaBarcodeScanner && window.JalvaliaBarcodeScanner.stop();", null);
        // Writes cookies in the shared store to persistent storage before the process may be
        // killed.
        CookieManager.getInstance().flush();
        super.onStop();
    }

    /**
     * On the local page, the notice is drawn by the page script: LENGTH_LONG maps to 3500 ms and
     * anything else to 2200 ms. ToastCallback gets the boolean result together with the message
     * and duration. Other pages get a native Toast. A null message becomes an empty string.
     */
    public final void showNotice(String message, int duration, boolean always) {
        if (!isActivityAlive()) return;
        if (message == null) message = "";
        String currentUrl = webView != null ? webView.getUrl() : "";
        if (webView != null && isLocalServerUri(Uri.parse(currentUrl != null ? currentUrl : ""))) {
            webView.evaluateJavascript("Boolean(window.JalvaliaNoticeParticles && window.JalvaliaNoticeParticles.notify("
                + JSONObject.quote(message) + "," + (duration == Toast.LENGTH_LONG ? 3500 : 2200) + "," + always + "))",
                new ToastCallback(this, webView, message, duration));
        } else Toast.makeText(this, message, duration).show();
    }

    public final void checkForUpdates(boolean explicit) {
        // The flag is set before the thread starts, so a second call while a check is running
        // returns at once.
        if (!isActivityAlive() || updateCheckStarted) return;
        updateCheckStarted = true;
        // explicit is passed to the worker and is the only argument that differs between calls.
        new Thread(new UpdateCheckTask(this, explicit, NO_VALUE), "jalvalia-update-check").start();
    }

    /** Downloads the release into the file, checking its size limit and SHA-256. */
    public final void downloadRelease(ReleaseInfo release, File file) throws IOException, NoSuchAlgorithmException {
        // Redirects are not followed, so the release download URL must answer 200 directly.
        HttpsURLConnection connection = (HttpsURLConnection) new URL(release.downloadUrl).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(30000);
        connection.setInstanceFollowRedirects(false);
        try {
            if (connection.getResponseCode() != 200) {
                throw new IllegalStateException("下载服务不可用");
            }
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            long received = 0L;
            try (InputStream input = new BufferedInputStream(connection.getInputStream())) {
                // Opened with append false, so any earlier partial file is truncated.
                try (FileOutputStream output = new FileOutputStream(file, false)) {
                    byte[] buffer = new byte[32768];
                    int lastPercent = -1;
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        received += read;
                        // A chunk is refused as soon as the running total passes the announced
                        // size or 100 MiB, before the chunk is hashed or written.
                        if (received > release.size || received > 104857600L) {
                            throw new SecurityException("安装包大小异常");
                        }
                        digest.update(buffer, 0, read);
                        output.write(buffer, 0, read);
                        // Math.max(1, size) avoids division by zero. Progress is sent only when
                        // the whole percent changes; for example, a 200000-byte release read in
                        // 32768-byte chunks reports 16, 32, 49 and so on.
                        int percent = (int) Math.min(100L, received * 100L / Math.max(1L, release.size));
                        if (percent != lastPercent) {
                            reportProgress("downloading", received, release.size, "正在下载安卓更新…");
                            lastPercent = percent;
                        }
                    }
                    // Flushes file data to storage before verification, so the bytes hashed are
                    // the bytes on disk.
                    output.getFD().sync();
                }
            }
            reportProgress("verifying", received, release.size, "下载完成，正在校验安装包…");
            // Both the byte count and the lowercase hex digest must match the release. On mismatch
            // the file is deleted before throwing.
            if (received != release.size || !toHex(digest.digest()).equals(release.sha256)) {
                file.delete();
                throw new SecurityException("安装包完整性校验失败");
            }
        } finally {
            connection.disconnect();
        }
    }

    public final void startSecureDownload(ReleaseInfo release) {
        // Does nothing if the activity is gone or another download or install check holds the
        // guard.
        if (!isActivityAlive() || !downloadGuard.compareAndSet(false, true)) return;
        showNotice("正在安全下载更新…", Toast.LENGTH_LONG, false);
        reportProgress("preparing", 0, release.size, "正在准备安全下载…");
        new Thread(new UpdateTask(this, release, NO_VALUE), "jalvalia-update-download").start();
    }

    public final void reportProgress(String state, long received, long total, String message) {
        try {
            // received is clamped at 0 and total treated as at least 1, and the result is capped
            // at 100. For example, 50 of 200 gives 25, and 300 of 200 gives 100.
            int percent = (int) Math.min(100, Math.max(0, received) * 100 / Math.max(1, total));
            JSONObject progress = new JSONObject().put("state", state).put("received", received).put("total", total)
                .put("percent", percent).put("message", message);
            lastUpdateProgress = progress;
            // May be called from the download thread; dispatchUpdateProgress moves the page update
            // to the UI thread.
            dispatchUpdateProgress(progress);
        } catch (Exception ignored) {}
    }

    public final void clearPendingUpdate() {
        pendingUpdateFile = null; installPending = false;
        // apply() writes asynchronously, but in-memory reads of these preferences see the cleared
        // state at once.
        getSharedPreferences("jalvalia-pending-update", MODE_PRIVATE).edit().clear().apply();
    }

    public final void startInstallCheck() {
        // Runs only while resumed, and onResume calls it again when an install is pending.
        if (!isActivityAlive() || !resumed || !downloadGuard.compareAndSet(false, true)) return;
        new Thread(new MainTask(this, 0), "jalvalia-update-install-check").start();
    }

    /**
     * Fixed metadata. Its version_code 1032048 is the value the update checks use as the floor for
     * newer packages.
     */
    public static String buildVersionInfo(MainActivity activity) {
        try {
            return new JSONObject()
                .put("platform", "android")
                .put("version_name", "1.32.48")
                .put("version_code", 1032048)
                .put("released_at", "2026-12-02 13:10 -03:00")
                .toString();
        } catch (Exception ignored) {
            return "{}";
        }
    }

    public final void dispatchUpdateProgress(JSONObject progress) {
        // progress.toString() is valid JSON, so it is inlined as the event detail object.
        final String script = "window.dispatchEvent(new CustomEvent(\"jalvalia-update-progress\",{detail:" + progress.toString() + "}));";
        runOnUiThread(new CallbackTask(this, progress, script, NO_VALUE));
    }

    public final void deliverFileChooserResult(Uri[] result) {
        if (staffMode) {
            DeviceBindingBridge current = deviceBinding;
            // A staff chooser result from an older binding epoch is replaced with null.
            if (current == null || fileChooserSessionId != current.currentEpoch()) result = null;
        }
        // The WebView expects each chooser callback to be answered once, with null meaning cancel.
        // Clearing the field makes later calls no-ops until a new chooser stores a callback.
        if (fileChooserCallback != null) fileChooserCallback.onReceiveValue(result);
        fileChooserCallback = null;
    }

    @Override public final void onSaveInstanceState(Bundle outState) {
        if (webView != null) webView.saveState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public final void onBackPressed() { handleBackPress(); }

    @Override
    public final boolean dispatchKeyEvent(KeyEvent event) {
        // The scan key is found by the platform key name "KEYCODE_SCAN" when the platform knows
        // it, otherwise by an unknown key code with scan code 388.
        if (sunmiScanner != null) {
            int sunmiScan = KeyEvent.keyCodeFromString("KEYCODE_SCAN");
            if ((sunmiScan != KeyEvent.KEYCODE_UNKNOWN && event.getKeyCode() == sunmiScan)
                || event.getKeyCode() == KeyEvent.KEYCODE_UNKNOWN && event.getScanCode() == 388) {
                // While the scanner is enabled and ready, both down and up events for this key are
                // consumed and never reach the WebView.
                if (sunmiScanner.enabled && sunmiScanner.ready) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        // Only the first down event starts a scan; repeats, and presses while
                        // already connected, are ignored.
                        if (event.getRepeatCount() == 0 && !sunmiScanner.connected) {
                            Log.i("JalvaliaSunmiScan", "physical key=" + event.getKeyCode()
                                + " scanCode=" + event.getScanCode());
                            if (!sunmiScanner.modelKnown) sunmiScanner.reportError("商米扫码服务尚未就绪，请稍后重试");
                            else {
                                // connected is set before startScan so repeated key events cannot
                                // start a second scan. The current generation and a newly
                                // incremented stopGeneration are captured into the callback.
                                sunmiScanner.connected = true; sunmiScanner.pendingStop = false;
                                try {
                                    ScannerBridge service = sunmiScanner.bridge;
                                    long sessionId = sunmiScanner.generation;
                                    long requestId = ++sunmiScanner.stopGeneration;
                                    service.startScan(new GuardedCallback(sunmiScanner, sessionId, requestId));
                                }
                                catch (RuntimeException e) { sunmiScanner.stop(); sunmiScanner.reportError("商米扫码启动失败，请重新开启物理扫码键"); }
                            }
                        }
                    } else if (event.getAction() == KeyEvent.ACTION_UP) {
                        // Releasing the key disconnects the scanner, even if no scan was started.
                        sunmiScanner.disconnect();
                    }
                    return true;
                }
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public final void onDestroy() {
        if (receiptSpeaker != null) { receiptSpeaker.release(); receiptSpeaker = null; }
        // Pending image export tickets are marked consumed, so a later permission result finishes
        // them as cancelled. shutdown() lets tasks already queued finish instead of interrupting
        // them.
        ScannerBridge dispatcher = imageExporter;
        if (dispatcher != null) {
            dispatcher.saving = true;
            for (RequestTicket ticket : (Collection<RequestTicket>) ((ConcurrentHashMap) dispatcher.pendingImages).values()) {
                ticket.consumed.set(true);
            }
            dispatcher.activeSession = null;
            ((ExecutorService) dispatcher.executor).shutdown();
            imageExporter = null;
        }
        if (sunmiScanner != null) {
            sunmiScanner.stop();
            sunmiScanner.ready = false;
            sunmiScanner.setEnabled(false);
            sunmiScanner = null;
        }
        LabelPrinterBridge bridge = labelPrinterBridge;
        if (bridge != null) {
            // The closed flag keeps this teardown from running twice. The printer manager is reset
            // under its own lock and only when it is not already closed.
            if (!bridge.closed) {
                bridge.closed = true;
                bridge.requestGeneration += 1L;
                bridge.onPermissionGranted = null;
                bridge.onPermissionDenied = null;
                PrinterConnectionManager manager = bridge.printerManager;
                synchronized (manager) {
                    if (!manager.closed) {
                        manager.resetConnection();
                        manager.closed = true;
                        manager.scheduler.shutdownNow();
                        manager.devices.clear();
                        manager.connectedAddress = "";
                    }
                }
                PrinterBinding printers = bridge.bridge;
                printers.cancelStandby();
                ((ExecutorService) printers.executor).shutdownNow();
                ((ConcurrentHashMap) printers.storage).clear();
                // Every bridge executor is stopped with shutdownNow, which interrupts running work
                // and drops queued tasks.
                bridge.scopeExecutor.shutdownNow();
                bridge.connectExecutor.shutdownNow();
                bridge.recoveryExecutor.shutdownNow();
                bridge.labelExecutor.shutdownNow();
                bridge.saveExecutor.shutdownNow();
            }
            labelPrinterBridge = null;
        }
        CheckoutSession checkout = receiptPrinterBridge;
        if (checkout != null) {
            checkout.invalidate();
            checkout.invalidated = true;
            checkout.executor.shutdownNow();
            checkout.scheduler.shutdownNow();
            checkout.dbHelper.close();
            receiptPrinterBridge = null;
        }
        // Setting destroyed makes isActivityAlive false from here on, so dialog, notice and export
        // calls made during the rest of teardown do nothing.
        destroyed = true; resumed = false; mainHandler.removeCallbacks(startupUpdateCheck);
        // Iterates a copy because dismissing a dialog can change the list through its dismiss
        // listener.
        for (AlertDialog dialog : new ArrayList<>(dialogs)) dialog.dismiss();
        dialogs.clear(); deferredDialogs.clear(); currentDialog = null; lastDialog = null; installRequestId = null;
        if (Build.VERSION.SDK_INT >= 33 && backCallback != null) {
            getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(backCallback); backCallback = null;
        }
        // Answers any open file chooser with null so the WebView is not left waiting.
        deliverFileChooserResult(null);
        releaseSounds(); PermissionRequest pending = pendingPermissionRequest; pendingPermissionRequest = null;
        if (pending != null) pending.deny();
        if (deviceBinding != null) { deviceBinding.destroy(); deviceBinding = null; }
        if (webView != null) {
            // The WebView is detached from the layout and its JalvaliaAndroid interface removed
            // before destroy().
            rootLayout.removeView(webView);
            webView.removeJavascriptInterface("JalvaliaAndroid"); webView.destroy(); webView = null;
        }
        // The server is stopped last, after the WebView that loaded from it is gone.
        if (localServer != null) localServer.stop();
        super.onDestroy();
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A full-size camera capture written to EXTRA_OUTPUT returns no Uri in its result, so the
        // Uri prepared before launch is delivered when the result is OK.
        if (requestCode == 4102) {
            Uri[] result = resultCode == RESULT_OK && cameraOutputUri != null
                ? new Uri[] { cameraOutputUri } : null;
            deliverFileChooserResult(result); cameraOutputUri = null; return;
        }
        if (requestCode == 4101) {
            if (resultCode != RESULT_OK || data == null) { deliverFileChooserResult(null); return; }
            LinkedHashSet<Uri> selected = new LinkedHashSet<>();
            // Both the single result and the multi-select ClipData are collected, a Uri in both
            // once. An empty selection is delivered as null, not as an empty array.
            if (data.getData() != null) selected.add(data.getData());
            ClipData clipData = data.getClipData();
            if (clipData != null) for (int i = 0; i < clipData.getItemCount(); i++)
                selected.add(clipData.getItemAt(i).getUri());
            deliverFileChooserResult(selected.isEmpty() ? null : selected.toArray(new Uri[0]));
            return;
        }
        // Request 4103 uses the platform parser, which returns null for a cancelled or empty
        // result.
        if (requestCode == 4103) deliverFileChooserResult(
            WebChromeClient.FileChooserParams.parseResult(resultCode, data));
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 7821 && labelPrinterBridge != null) {
            // The callbacks are read and cleared before running, so each runs at most once. Every
            // permission must be granted, and an empty result, as from a cancelled request, counts
            // as denied. With no grant callback, the denial callback is not run either.
            Runnable action = labelPrinterBridge.onPermissionGranted, fallback = labelPrinterBridge.onPermissionDenied;
            labelPrinterBridge.onPermissionGranted = null; labelPrinterBridge.onPermissionDenied = null;
            if (action != null) {
                boolean allowed = grantResults.length > 0;
                for (int result : grantResults) allowed = allowed && result == PackageManager.PERMISSION_GRANTED;
                if (allowed) action.run(); else if (fallback != null) fallback.run();
            }
            return;
        }
        if (requestCode == 7293 && imageExporter != null) {
            // A ticket already marked consumed, as onDestroy does, finishes as cancelled; a grant
            // runs the save through TaskDispatcher mode 1 on the exporter executor; anything else
            // reports an error.
            RequestTicket ticket = (RequestTicket) imageExporter.activeSession; imageExporter.activeSession = null;
            if (ticket != null) {
                if (ticket.consumed.get()) imageExporter.finishExport(ticket, "cancelled", "");
                else if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    ((ExecutorService) imageExporter.executor).execute(new TaskDispatcher(imageExporter, ticket, 1));
                else imageExporter.finishExport(ticket, "error", "未获得相册保存权限，请允许后重试");
            }
            return;
        }
        // These codes are ignored here when their bridge is null.
        if (requestCode == 7821 || requestCode == 7293) return;
        // The remaining branches look only at the first permission result.
        boolean granted = grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        if (requestCode == 4203) {
            // The event fires only if fine location ended up granted.
            locationPermissionRequested = true;
            if (webView != null && isActivityAlive() && checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                webView.evaluateJavascript("window.dispatchEvent(new Event('online'));", null);
            return;
        }
        if (requestCode == 4201) {
            if (staffMode) {
                DeviceBindingBridge current = deviceBinding;
                if (current == null || fileChooserSessionId != current.currentEpoch()) {
                    deliverFileChooserResult(null); return;
                }
            }
            // On denial the page still gets a null chooser result, and the notice says that
            // gallery selection stays available.
            if (!granted) {
                deliverFileChooserResult(null); showNotice("未获得摄像头权限，仍可从相册选择图片", Toast.LENGTH_LONG, true);
                return;
            }
            if (staffMode) {
                DeviceBindingBridge current = deviceBinding;
                if (current == null || fileChooserSessionId != current.currentEpoch()) {
                    deliverFileChooserResult(null); return;
                }
            }
            // If the permission is still missing, it is requested again under the same code.
            if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[] { Manifest.permission.CAMERA }, 4201); return;
            }
            try {
                File folder = new File(getCacheDir(), "camera"); if (!folder.exists() && !folder.mkdirs()) throw new IllegalStateException("无法创建相机目录");
                File file = new File(folder, "avatar-" + System.currentTimeMillis() + ".jpg");
                // The output file is a timestamped JPEG in cache/camera, exposed through the app's
                // file provider; the intent grants read and write access to that Uri.
                cameraOutputUri = ApkFileProvider.uriForFile(this, "camera", file);
                startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    .putExtra(MediaStore.EXTRA_OUTPUT, cameraOutputUri)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION), 4102);
            } catch (Exception e) { deliverFileChooserResult(null); showNotice("无法打开相机", Toast.LENGTH_LONG, true); }
            return;
        }
        // Code 4202 answers a WebView camera request held in pendingPermissionRequest; it is
        // cleared before being answered, so it is answered only once.
        if (requestCode != 4202 || pendingPermissionRequest == null) return;
        PermissionRequest request = pendingPermissionRequest; pendingPermissionRequest = null;
        // Denied if the runtime permission was refused, the activity has stopped or is finishing,
        // or, in staff mode, the binding refuses a retry for permissionSessionId. Otherwise only
        // video capture is granted.
        if (!granted || !started || !isActivityAlive()
            || staffMode && (deviceBinding == null || !deviceBinding.canRetryAuthorize(permissionSessionId))) {
            permissionState = "denied-runtime"; request.deny();
        } else {
            permissionState = "granted-runtime";
            request.grant(new String[] { PermissionRequest.RESOURCE_VIDEO_CAPTURE });
        }
    }

    public final void handleBackPress() {
        if (!isActivityAlive()) return;
        // The page first offers the back press to its barcode scanner, then to its own back
        // handler. EvalResultCallback gets the boolean answer along with the URL captured now.
        if (webView != null && !backCheckPending) {
            backCheckPending = true;
            final String sourceUrl = webView.getUrl();
            webView.evaluateJavascript("(function(){try{if(window.JalvaliaBarcodeScanner&&"
                + "window.JalvaliaBarcodeScanner.handleBack&&window.JalvaliaBarcodeScanner.handleBack())"
                + "return true;return Boolean(window.JalvaliaNativeBack&&"
                + "window.JalvaliaNativeBack.consume&&window.JalvaliaNativeBack.consume());}"
                + "catch(error){return false;}})()", new EvalResultCallback(this, sourceUrl));
        }
    }

    public final void handleBackPressWindow() {
        long now = SystemClock.elapsedRealtime();
        // A second press within 1800 ms finishes the activity. For example, presses at 10000 ms
        // and 11500 ms (1500 apart) finish it; presses at 10000 and 12000 show the notice again
        // and reset the start time.
        if (lastBackTime > 0 && now - lastBackTime <= 1800) finishAfterTransition();
        else {
            lastBackTime = now;
            showNotice("再滑一次返回键退出智衡", Toast.LENGTH_SHORT, false);
        }
    }

    /**
     * The new WebView, binding and delegate are all built before any field changes. The previous
     * view, binding, mode, account and device are kept so a failure can put everything back. The
     * old view is destroyed only after the new one is configured, loading and attached.
     */
    public final void openStaffSession(String url, String account, String deviceName, String password) {
        if (account == null) throw new SecurityException("请通过账号登录使用人员功能");
        SelectionWebView previousWebView = webView; DeviceBindingBridge previousBinding = deviceBinding;
        boolean previousMode = staffMode; String previousAccount = staffAccount, previousDevice = staffDevice;
        SelectionWebView nextWebView = null; DeviceBindingBridge nextBinding = null;
        try {
            nextWebView = BackupSupport.createEmployeeWebView(this, account);
            nextBinding = new DeviceBindingBridge(this, mainDatabase);
            // An empty account gets a delegate built from the context alone; otherwise a
            // PrinterBinding for that account and the device name is used.
            DelegateSession delegate = account.isEmpty() ? new DelegateSession(getApplicationContext()) : new DelegateSession(new PrinterBinding(getApplicationContext(), account), deviceName);
            if (password != null) {
                synchronized (delegate) {
                    // A password is accepted only when the delegate has a session and the password
                    // is 8 to 64 characters long.
                    if (delegate.session == null || password.length() < 8 || password.length() > 64) {
                        throw new SecurityException("密码必须为 8–64 个字符");
                    }
                    delegate.preparedCredential = password;
                }
            }
            JSONObject restoreRequest = new JSONObject();
            delegate.invoke(delegate.generation, "identity.restore", restoreRequest);
            MainTask closeTask = new MainTask(this, 4);
            if (nextBinding.destroyed) {
                throw new SecurityException("原生页面已关闭");
            }
            nextBinding.resetSession();
            nextBinding.delegateSession = delegate;
            nextBinding.returnToLoginAction = closeTask;
            nextBinding.storeHomeActive = false;
            nextBinding.employeeEntry = null;
            staffMode = true; staffAccount = account; staffDevice = deviceName;
            // Fields are swapped before configureWebView, so it configures the new view in staff
            // mode with the new binding.
            webView = nextWebView; deviceBinding = nextBinding; configureWebView(); nextWebView.loadUrl(url);
            // Inserted at index 0 so statusBarSpacer stays drawn on top.
            rootLayout.addView(nextWebView, 0, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        } catch (Exception e) {
            // Any failure destroys the new binding and view, restores the previous fields, and
            // throws one SecurityException that wraps the cause.
            if (nextBinding != null) nextBinding.destroy();
            webView = previousWebView; deviceBinding = previousBinding; staffMode = previousMode;
            staffAccount = previousAccount; staffDevice = previousDevice;
            if (nextWebView != null) { rootLayout.removeView(nextWebView); nextWebView.destroy(); }
            throw new SecurityException("独立员工页面未能打开，请更新 WebView 并核对原资料。", e);
        }
        if (previousBinding != null) previousBinding.destroy();
        rootLayout.removeView(previousWebView); previousWebView.stopLoading(); previousWebView.destroy();
    }

    public final void sendReleaseResponse(String callId, ReleaseInfo release) {
        try {
            // The id must be 1 to 80 letters, digits, underscores or hyphens. An invalid id is
            // dropped silently by the catch, and no event is sent.
            boolean validId = callId != null && callId.matches("[A-Za-z0-9_-]{1,80}");
            if (!validId) throw new IllegalArgumentException("Invalid request id");
            JSONObject response = new JSONObject().put("request_id", callId).put("release", release.manifest);
            dispatchReleaseMetadata(response);
        } catch (Exception ignored) {}
    }

    public final void dispatchReleaseMetadata(JSONObject response) {
        final String js = "window.dispatchEvent(new CustomEvent(\"jalvalia-release-metadata\","
            + "{detail:" + response.toString() + "}));";
        // Posted to the UI thread, since evaluateJavascript must run there.
        runOnUiThread(new ActivityTask(this, js, NO_VALUE));
    }

    /**
     * destroyed covers the span in onDestroy before super.onDestroy() marks the activity
     * destroyed.
     */
    public final boolean isActivityAlive() { return !destroyed && !isFinishing() && !isDestroyed(); }
    public final boolean isLocalServerUri(Uri uri) {
        return localServer != null && localServer.isRunning() && uri != null && "http".equals(uri.getScheme())
            && uri.getUserInfo() == null && "127.0.0.1".equals(uri.getHost()) && uri.getPort() == localServer.port;
    }

    public static boolean isLoginUrl(String url) {
        if (url == null) return false;
        Uri uri = Uri.parse(url);
        // Allowed only on an origin that isAllowedOrigin accepts and only for the path /login or
        // /login.html.
        return isAllowedOrigin(uri) && ("/login".equals(uri.getPath()) || "/login.html".equals(uri.getPath()));
    }

    /** Allows the service's HTTPS hosts, loopback and private IPv4 LAN addresses. */
    public static boolean isAllowedOrigin(Uri uri) {
        if (uri == null || uri.getHost() == null) return false;
        String scheme = String.valueOf(uri.getScheme()).toLowerCase(Locale.ROOT);
        String host = uri.getHost().toLowerCase(Locale.ROOT);
        // The service host and its subdomains are allowed only over HTTPS; loopback and LAN hosts
        // may use http or https.
        if ("https".equals(scheme) && ("pos-vendor.example".equals(host) || host.endsWith(".pos-vendor.example"))) return true;
        if (!"http".equals(scheme) && !"https".equals(scheme)) return false;
        if ("127.0.0.1".equals(host) || "localhost".equals(host)) return true;
        String[] octets = host.split("\\.");
        if (octets.length != 4) return false;
        int[] values = new int[4];
        try {
            for (int i = 0; i < 4; i++) {
                values[i] = Integer.parseInt(octets[i]);
                if (values[i] < 0 || values[i] > 255) return false;
            }
        } catch (NumberFormatException e) { return false; }
        return values[0] == 10 || (values[0] == 192 && values[1] == 168)
            || (values[0] == 172 && values[1] >= 16 && values[1] <= 31);
    }

}
