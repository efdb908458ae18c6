/*
 * Builds a running MainActivity for Robolectric tests by finishing, by hand, the start-up that the
 * release check ends early, and adds waiting helpers for tests whose answers arrive later.
 * controller sets the activity up, dismisses the latest alert dialog and starts the local server
 * with the shipped verifier. It then rebuilds the view tree and WebView in onCreate's order, loads
 * the local URL and marks the page ready. useServerBase has to run before controller to take
 * effect. idleUntil and awaitReply turn the main looper while polling a condition or a list of
 * replies.
 */
package com.jalvalia.mobile;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import app.bridge.BackCallbackRegistrar;
import app.bridge.BackInvokedHandler;
import app.bridge.KeyboardVisibilityListener;
import app.bridge.LocalUiServer;
import app.bridge.NamedThreadFactory;
import app.bridge.ReleaseVerifier;
import app.bridge.SelectionWebView;
import app.bridge.WindowInsetsHandler;
import app.bridge.WorkerTask;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Tests begin behind the release check: MainActivity's onCreate stops at ReleaseVerifier.load (its
 * given hashes are blank), so this creates the activity and then sets up what onCreate sets after
 * the check, with a verifier built from the shipped release-integrity.json.
 */
public final class BehindReleaseCheck {
    private BehindReleaseCheck() {}

    /** Points the local /api/ proxy at {@code serverBase} before the activity starts. */
    public static void useServerBase(String serverBase) {
        Context context = org.robolectric.RuntimeEnvironment.getApplication();
        // commit rather than apply writes synchronously, so the value is stored before any
        // activity reads it.
        context.getSharedPreferences("jalvalia-mobile-server", Context.MODE_PRIVATE).edit()
                .putString("server-base", serverBase).commit();
    }

    public static ActivityController<MainActivity> controller() throws Exception {
        // setup runs create, start, post-create, resume and visible, so the activity is already
        // resumed before the rest is rebuilt.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // getLatestAlertDialog returns null when no dialog was shown, so this line throws unless
        // one was shown during setup.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // The server is bound before the WebView exists, so the local URL loaded below already
        // carries a bound port.
        startServer(activity.localServer);
        // From here on, what onCreate sets after the release check, in its order.
        activity.rootLayout = new FrameLayout(activity);
        activity.rootLayout.setBackgroundColor(Color.rgb(255, 248, 242));
        activity.webView = new SelectionWebView(activity);
        activity.webView.setDefaultFocusHighlightEnabled(false);
        activity.webView.setBackgroundColor(Color.rgb(255, 248, 242));
        activity.rootLayout.addView(activity.webView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        activity.statusBarSpacer = new View(activity);
        activity.statusBarSpacer.setBackgroundColor(Color.rgb(184, 76, 88));
        activity.rootLayout.addView(activity.statusBarSpacer,
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, Gravity.TOP));
        activity.setContentView(activity.rootLayout);
        activity.rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new KeyboardVisibilityListener(activity));
        // The insets listener and the back callback sit behind the same API guards as in onCreate,
        // so backCallback stays null below API 33.
        if (Build.VERSION.SDK_INT >= 30) {
            activity.rootLayout.setOnApplyWindowInsetsListener(new WindowInsetsHandler(activity));
            activity.rootLayout.requestApplyInsets();
        }
        activity.configureWebView();
        if (Build.VERSION.SDK_INT >= 33) {
            activity.backCallback = new BackInvokedHandler(activity);
            BackCallbackRegistrar.register(activity.getOnBackInvokedDispatcher(), activity.backCallback);
        }
        activity.webView.loadUrl(activity.localServer.localUrl());
        // Left out: onCreate's last step, posting startupUpdateCheck (3.5 s). That task starts the
        // automatic update check, which would reach out to the release host.
        activity.pageReady = true;
        return controller;
    }

    public static MainActivity start() throws Exception {
        return controller().get();
    }

    /** Binds the server the way LocalUiServer.start() does after its release check. */
    public static void startServer(LocalUiServer server) throws Exception {
        // The worker thread is started only after every field it is handed has been set.
        server.verifier = shippedVerifier(server.context);
        // Port 0 lets the system choose a free loopback port, which is read back from the socket.
        server.serverSocket = LocalUiServer.bindLoopback(0);
        server.port = server.serverSocket.getLocalPort();
        // A SynchronousQueue holds no tasks, so work beyond 12 request threads or 4 stream threads
        // is rejected by the executor rather than queued; threads above the core count end after
        // 30 s idle.
        server.requestPool = new ThreadPoolExecutor(4, 12, 30, TimeUnit.SECONDS, new SynchronousQueue<>(), new NamedThreadFactory(0));
        server.streamPool = new ThreadPoolExecutor(0, 4, 30, TimeUnit.SECONDS, new SynchronousQueue<>(), new NamedThreadFactory(1));
        server.running = true;
        server.serverThread = new Thread(new WorkerTask(server, server.serverSocket, server.requestPool, server.streamPool, 1), "test-local-ui");
        // A daemon thread does not keep the test JVM alive after the tests end.
        server.serverThread.setDaemon(true);
        server.serverThread.start();
    }

    public static ReleaseVerifier shippedVerifier(Context context) throws Exception {
        // Every key of the assets object and its string value go into the map the verifier is
        // built from; a non-string value or a missing assets object throws JSONException.
        try (InputStream input = context.getAssets().open("release-integrity.json")) {
            JSONObject items = new JSONObject(new String(input.readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("assets");
            HashMap<String, String> assets = new HashMap<>();
            for (Iterator<String> keys = items.keys(); keys.hasNext(); ) {
                String path = keys.next();
                assets.put(path, items.getString(path));
            }
            return new ReleaseVerifier(assets);
        }
    }

    /** Runs the main looper until the condition holds or {@code millis} have passed; the caller asserts what it waited for. */
    public static void idleUntil(long millis, java.util.function.BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before each turn, so one already true returns at once; each
        // turn idles the main looper and then sleeps 10 ms so background threads can post.
        long deadline = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Runs the main looper until a reply beyond {@code before} arrives (at most 15 s) and returns it. */
    public static JSONObject awaitReply(java.util.List<String> replies, int before, String request) throws Exception {
        // Replies are read by index, so they must be appended in arrival order; the one at index
        // before is parsed even if several have arrived.
        idleUntil(15_000, () -> replies.size() != before);
        org.junit.Assert.assertTrue("no reply to " + request, replies.size() > before);
        return new JSONObject(replies.get(before));
    }
}
