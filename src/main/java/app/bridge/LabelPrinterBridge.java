/*
 * Takes printer and label requests from the web page, checks their fields and hands the slow work
 * to tasks on single-thread executors. A request generation counter goes up whenever the resource
 * id or cookie changes, or the page leaves, pauses or cancels. Queued work compares the counter to
 * spot stale requests, and checkAuthorizedNow also requires the page URL and cookie to still
 * match. Immediate label printing needs a prepared PrinterConfig tied to one generation, session
 * keys and cookie. Built-in printer recovery can reuse an account scope fetched earlier by
 * label_prepare_builtin_scope. Status replies are read from PrinterConnectionManager, with its
 * fields read under its lock.
 */
package app.bridge;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.webkit.CookieManager;

import com.jalvalia.mobile.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.scope.AuthorizedScope;
import app.boundary.ReplyProxyPeer;

public final class LabelPrinterBridge {
    /**
     * Bound to the main looper; isAuthorized posts its check here so the page URL and cookie are
     * read on the main thread.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Each executor has a single thread, so tasks of one kind run one at a time in submission
     * order, separate from the other kinds.
     */
    public final ExecutorService connectExecutor = Executors.newSingleThreadExecutor();
    public final ExecutorService scopeExecutor = Executors.newSingleThreadExecutor();
    public final ExecutorService recoveryExecutor = Executors.newSingleThreadExecutor();
    public final ExecutorService labelExecutor = Executors.newSingleThreadExecutor();
    public final ExecutorService saveExecutor = Executors.newSingleThreadExecutor();
    /**
     * Both permission callbacks are cleared whenever a leave, cancel or owner change starts a new
     * generation.
     */
    public Runnable onPermissionGranted;
    /**
     * An elapsedRealtime timestamp before which label_prepare_builtin_scope starts no new scope
     * fetch; it is set to the start time plus 1500 ms.
     */
    public long nextRecoveryAllowedAt;
    public Runnable onPermissionDenied;
    public boolean standbyScheduled;
    /**
     * The latest scope prefetch. label_recover_builtin can take its result once, and only when
     * recovery id, resource, cookie and generation all match.
     */
    public PrintSession recoveryTask;
    /**
     * Set when a built-in recovery starts. While it is set, further recovery requests only get a
     * status reply, and status reports the "recovering" phase.
     */
    public boolean recoveryPending;
    public LocalPosDatabase labelDb;
    /**
     * The generation in which labelSession was prepared. Immediate print and save requests are
     * refused unless it equals the current generation.
     */
    public volatile long sessionCreatedAt;
    /**
     * elapsedRealtime until which new built-in recoveries are refused, set 2 s past each start.
     */
    public long builtinBlockedUntil;
    /**
     * The sessionStore epoch and sequence captured when the label session was prepared;
     * Long.MIN_VALUE means nothing has been captured.
     */
    public volatile long preparedStateKey = Long.MIN_VALUE, preparedSnapshotKey = Long.MIN_VALUE;
    public volatile String preparedCookie = "";
    public volatile PrinterConfig labelSession;
    /**
     * Opened lazily by getImmediateLabelDb and kept afterwards.
     */
    public volatile LocalPosDatabase immediateLabelDb;
    /**
     * The resource id and cookie that own the current generation; a request carrying different
     * values replaces them and bumps requestGeneration.
     */
    public String currentResourceId = "", currentCookie = "";
    public volatile long requestGeneration;
    /**
     * Compared with sessionStore.currentEpoch() before status progress is shown or a recovery
     * reuses the current generation.
     */
    public volatile long resourceSnapshot = Long.MIN_VALUE;
    public final DeviceBindingBridge sessionStore;
    public final boolean hasDatabase;
    public final MainActivity activity;
    public final SelectionWebView pageSource;
    public final String baseUrl;
    public final CookieManager cookieManager;
    public final PrinterBinding bridge;
    public final PrinterConnectionManager printerManager;
    /**
     * Id of the request running the current recovery. label_cancel_recovery must present the same
     * id, and on a match it is cleared to "".
     */
    public volatile String recoveryId = "";
    public volatile AuthorizedScope recoveryAuthority;
    /**
     * Once true, every authorization check returns false.
     */
    public volatile boolean closed;

    public LabelPrinterBridge(MainActivity activity, SelectionWebView pageSource, String baseUrl, CookieManager cookieManager, DeviceBindingBridge sessionStore, boolean hasDatabase) {
        this.cookieManager = cookieManager;
        this.sessionStore = sessionStore;
        this.hasDatabase = hasDatabase;
        this.activity = activity;
        this.pageSource = pageSource;
        this.baseUrl = baseUrl;
        bridge = new PrinterBinding(activity);
        // Saved printer connections are persisted in private preferences under this name through
        // SnapshotStore.
        SharedPreferences printerPrefs = activity.getSharedPreferences("printer-connections-v1", Context.MODE_PRIVATE);
        printerManager = new PrinterConnectionManager(bridge, new SnapshotStore(printerPrefs));
    }

    /**
     * Handles the non-label printer actions. Any action that isLabelCommand accepts goes to
     * handleLabelAction instead.
     */
    public final void handlePrinterAction(String id, JSONObject request, ReplyProxyPeer replyProvider) {
        String action = request.optString("action");
        if (isLabelCommand(action)) {
            handleLabelAction(id, request, replyProvider);
            return;
        }
        if (action.equals("leave") || action.equals("cancel") || action.equals("disconnect")) {
            // Bumping the generation makes queued tasks of the older generation fail their checks.
            // "leave" disconnects, while "cancel" and "disconnect" only cancel the current
            // attempt.
            requestGeneration++;
            onPermissionGranted = onPermissionDenied = null;
            if (action.equals("leave")) printerManager.disconnect();
            else printerManager.cancel();
            respond(replyProvider, id, buildStatusJson(), null);
            return;
        } else
        if (!Arrays.asList("status", "scan", "connect", "save", "clear").contains(action)) {
            respond(replyProvider, id, null, "不支持的打印机操作");
            return;
        }
        // A missing resource_id reads as "", which still counts as an owner change if the previous
        // resource id was not "".
        String resource = request.optString("resource_id");
        String cookie = cookieManager.getCookie(baseUrl);
        // A new resource or account credential starts a new generation.
        if (!Objects.equals(currentResourceId, resource) || !Objects.equals(currentCookie, cookie)) {
            requestGeneration++;
            recoveryAuthority = null;
            onPermissionGranted = onPermissionDenied = null;
            printerManager.reset();
            currentResourceId = resource;
            currentCookie = cookie;
        }
        // Captured now so PrintJob can later find out whether a newer request has superseded it.
        long generation = requestGeneration;
        connectExecutor.execute(new PrintJob(this, resource, cookie, generation, action, request, replyProvider, id));
    }

    /**
     * Routes label actions. The three immediate actions are handled first and skip the
     * 4096-character limit; then come status, scope prefetch, standby discard, recovery cancel and
     * recovery. Everything else is checked against a fixed list and queued as a PrintJobTask.
     */
    public final void handleLabelAction(String id, JSONObject request, ReplyProxyPeer replyProvider) {
        String action = request.optString("action");
        String resource = request.optString("resource_id");
        String cookie = cookieManager.getCookie(baseUrl);
        if (Arrays.asList("label_prepare_immediate", "label_print_immediate", "label_mark_immediate_save").contains(action)) {
            String immediateAction = request.optString("action");
            String immediateResource = request.optString("resource_id");
            String immediateCookie = cookieManager.getCookie(baseUrl);
            // The resource id must be 1 to 200 characters; "" or a 201-character id is refused
            // before any state changes.
            if (immediateResource.isEmpty() || immediateResource.length() > 200) { respond(replyProvider, id, null, "商品数据库身份无效"); return; }
            if (!Objects.equals(currentResourceId, immediateResource) || !Objects.equals(currentCookie, immediateCookie)) {
                requestGeneration++;
                labelSession = null;
                recoveryAuthority = null;
                printerManager.reset();
                currentResourceId = immediateResource;
                currentCookie = immediateCookie;
            }
            long imageGeneration = requestGeneration;
            // Without a database both keys are Long.MIN_VALUE, and the prepared-key checks below
            // are skipped.
            long imageSessionKey = hasDatabase && sessionStore != null ? sessionStore.currentEpoch() : Long.MIN_VALUE;
            long imageSnapshotKey = hasDatabase && sessionStore != null ? sessionStore.getSessionSequence() : Long.MIN_VALUE;
            // The guard captures generation, cookie and session keys, so a task can later detect
            // that any of them changed.
            PageStateCheck imageSessionGuard = new PageStateCheck(this, imageGeneration, immediateCookie, imageSessionKey, imageSnapshotKey);
            BluetoothRequest imageResponder = new BluetoothRequest(this, imageSessionGuard, immediateResource, immediateCookie);
            if (immediateAction.equals("label_mark_immediate_save")) {
                // The request must have exactly six top-level fields, and save_request_id must be
                // 1 to 160 letters, digits, '_' or '-'. For example "a_1" passes and "a.1" fails.
                if (request.length() != 6 || !request.optString("save_request_id").matches("[A-Za-z0-9_-]{1,160}")) {
                    respond(replyProvider, id, null, "本机保存状态字段无效"); return;
                }
                saveExecutor.execute(new SaveAndPrintTask(this, imageResponder, immediateResource, imageSessionGuard, request, replyProvider, id));
                return;
            }
            if (immediateAction.equals("label_prepare_immediate")) {
                // Needs exactly four fields and a barcode of 1 to 32 digits, so "0123" passes and
                // "12a" fails.
                if (request.length() != 4 || !request.optString("barcode").matches("[0-9]{1,32}")) {
                    respond(replyProvider, id, null, "本机打印准备字段无效"); return;
                }
                connectExecutor.execute(new LocalContextTask(this, imageResponder, request, immediateResource, imageSessionGuard,
                    imageGeneration, imageSessionKey, imageSnapshotKey, immediateCookie, replyProvider, id));
                return;
            }
            // The volatile field is read once, so the checks and the task below use the same
            // session object.
            PrinterConfig imagePrinter = labelSession;
            // The prepared session must belong to this generation, session keys, cookie and resource.
            if (imagePrinter == null || sessionCreatedAt != imageGeneration || (hasDatabase && (preparedStateKey == Long.MIN_VALUE || preparedStateKey != imageSessionKey)) || (hasDatabase && preparedSnapshotKey != imageSnapshotKey) || !Objects.equals(immediateCookie, preparedCookie) || !imagePrinter.scope.resourceId.equals(immediateResource)) {
                labelSession = null;
                respond(replyProvider, id, null, "请重新打开商品准备本机打印");
                return;
            }
            labelExecutor.execute(new SaveOrPrintTask(this, imageSessionGuard, immediateAction, request, imagePrinter, replyProvider, id, imageResponder));
            return;
        }
        // Measured on the serialized JSON text, not on the number of fields.
        if (request.toString().length() > 4096) {
            respond(replyProvider, id, null, "标签操作字段过大");
            return;
        }
        if (action.equals("label_connection_status")) {
            // Requires exactly three fields with a string resource_id.
            if (request.length() != 3 || !(request.opt("resource_id") instanceof String)) {
                respond(replyProvider, id, null, "连接提示字段无效");
                return;
            }
            JSONObject javaScriptApiResult = new JSONObject();
            try {
                PrinterConfig session = labelSession;
                // Ready needs a session from the current generation, matching session keys and
                // cookie, and an age of at most 5 minutes. Example: prepared at 100000 ms, queried
                // at 400001 ms, the difference is 300001 > 300000, so the session is not ready.
                boolean ready = session != null && sessionCreatedAt == requestGeneration
                    && (!hasDatabase || (preparedStateKey != Long.MIN_VALUE && preparedStateKey == (sessionStore == null ? Long.MIN_VALUE : sessionStore.currentEpoch())))
                    && (!hasDatabase || (sessionStore != null && sessionStore.isSessionReady() && preparedSnapshotKey == sessionStore.getSessionSequence()))
                    && Objects.equals(cookie, preparedCookie)
                    && SystemClock.elapsedRealtime() - session.generation <= 5 * 60_000L;
                javaScriptApiResult.put("immediate_ready", ready);
                // Defaults for the reply; the checks below only upgrade the phase and address.
                javaScriptApiResult.put("phase", "idle").put("bluetooth_address", "").put("can_print", false);
                javaScriptApiResult.put("builtin_supported", PrinterBinding.isSunmiV3());
                if (!hasDatabase) {
                    boolean warm = false;
                    // The standby listener is read under the bridge's lock; it only counts as warm
                    // while isActive() is true.
                    synchronized (bridge) {
                        GuardedConnectListener standby = (GuardedConnectListener) bridge.standby;
                        if (standby != null && standby.isActive()) warm = true;
                    }
                    if (warm) {
                        javaScriptApiResult.put("transport_warm", true);
                    }
                }
                // Progress is only reported to the page that owns the current generation.
                if (!resource.isEmpty() && resource.equals(currentResourceId) && Objects.equals(currentCookie, cookie)
                    && checkAuthorizedNow(requestGeneration, cookie)
                    && (!hasDatabase || (sessionStore != null && resourceSnapshot == sessionStore.currentEpoch()))) {
                    // "recovering" wins over "connecting", but a connected printer with a known
                    // address replaces both with "connected".
                    if (recoveryPending && !recoveryId.isEmpty()) {
                        javaScriptApiResult.put("phase", "recovering");
                    } else if ("connecting".equals(printerManager.getState())) {
                        javaScriptApiResult.put("phase", "connecting");
                    }
                    String selected = printerManager.getConnectedAddress();
                    if ("connected".equals(printerManager.getState()) && !selected.isEmpty()) {
                        String address = bridge.getAddress(selected);
                        if (!address.isEmpty())
                            javaScriptApiResult.put("phase", "connected").put("bluetooth_address", address).put("driver", printerManager.getLabelType());
                    }
                }
            } catch (Exception ignored) { }
            respond(replyProvider, id, javaScriptApiResult, null);
            return;
        }
        if (action.equals("label_prepare_builtin_scope")) {
            PrintSession prepareTask = null;
            String prepareId = request.optString("recovery_id");
            long prepareNow = SystemClock.elapsedRealtime();
            long scopeGeneration = requestGeneration;
            boolean databaseAuthority = hasDatabase;
            // Prefetching is only done without a local database, and it needs exactly four fields,
            // a resource id of 1 to 200 characters without line breaks, and a recovery id of 1 to
            // 100 safe characters. It also needs built-in printer support, Bluetooth permissions,
            // a still-authorized page and an expired throttle.
            if (!databaseAuthority
                && request.length() == 4 && request.opt("resource_id") instanceof String && !resource.isEmpty() && resource.length() <= 200 && !resource.contains("\r") && !resource.contains("\n") && request.opt("recovery_id") instanceof String && prepareId.matches("[A-Za-z0-9_-]{1,100}")
                && PrinterBinding.isSunmiV3() && hasPermissions()
                && checkAuthorizedNow(scopeGeneration, cookie) && prepareNow >= nextRecoveryAllowedAt) {
                final PrintSession existing = recoveryTask;
                // Only one scope fetch runs at a time; new ones are throttled to every 1.5 s.
                if (existing == null || existing.future.isDone()) {
                    // Example: a fetch started at 10000 ms blocks new starts until 11500 ms, so a
                    // request at 11000 ms is answered with queued false.
                    nextRecoveryAllowedAt = prepareNow + 1_500L;
                    Future future = scopeExecutor.submit(new ScopeFetchTask(this, scopeGeneration, cookie, resource));
                    prepareTask = recoveryTask = new PrintSession(
                        prepareId,
                        resource,
                        cookie,
                        scopeGeneration,
                        prepareNow,
                        future);
                }
            }
            // A rejected request, or one arriving while a fetch is still running, gets queued
            // false and starts nothing.
            if (prepareTask == null) {
                respond(replyProvider, id, new JSONObject(Collections.singletonMap("queued", false)), null);
            } else {
                recoveryExecutor.execute(new SettingsRecoveryTask(this, prepareTask, cookie, resource, replyProvider, id));
            }
            return;
        }
        if (action.equals("label_discard_builtin_standby")) {
            // Allowed only without a database, and only with exactly three fields.
            if (request.length() != 3 || hasDatabase) {
                respond(replyProvider, id, null, "打印机操作字段无效");
                return;
            }
            bridge.cancelStandby();
            respond(replyProvider, id, new JSONObject(), null);
            return;
        }
        if (action.equals("label_cancel_recovery")) {
            // Needs exactly four fields, a string resource_id and a recovery_id of 1 to 100
            // letters, digits, '_' or '-'.
            if (request.length() != 4 || !(request.opt("resource_id") instanceof String) || !(request.opt("recovery_id") instanceof String) || !request.optString("recovery_id").matches("[A-Za-z0-9_-]{1,100}")) {
                respond(replyProvider, id, null, "恢复取消字段无效");
                return;
            }
            // Ownership must match both the bridge document and its account credential.
            if (resource.equals(currentResourceId) && Objects.equals(cookie, currentCookie) && request.optString("recovery_id").equals(recoveryId)) {
                recoveryId = "";
                PrinterConnectionManager manager = printerManager;
                synchronized (manager) {
                    // Only a connection attempt that is still connecting is stopped.
                    if (manager.pendingGeneration == manager.generation && manager.state.equals("connecting")) {
                        manager.cancel();
                    }
                }
            }
            // A status reply is sent even when the ownership or id check fails and nothing was
            // cancelled.
            respond(replyProvider, id, buildStatusJson(), null);
            return;
        }
        final boolean recovery = action.equals("label_recover_builtin");
        PrintSession recovered = null;
        String defaultKind = "";
        String builtinAddress = "";
        long authorityGeneration = requestGeneration;
        if (recovery) {
            defaultKind = request.optString("default_kind");
            builtinAddress = request.optString("bluetooth_address");
            // Source and credential must match exactly; the Bluetooth address must be MAC-like
            // and every other kind must have no address.
            if (request.length() != 5 || !(request.opt("resource_id") instanceof String)
                || resource.isEmpty() || resource.length() > 200
                || resource.contains("\r") || resource.contains("\n")
                || !(request.opt("default_kind") instanceof String) || !(request.opt("bluetooth_address") instanceof String)
                || !Arrays.asList("none", "bluetooth", "external").contains(defaultKind)
                || ("bluetooth".equals(defaultKind) ? !builtinAddress.matches(
                    "(?i)(?:[0-9a-f]{2}:){5}[0-9a-f]{2}") : !builtinAddress.isEmpty())) {
                respond(replyProvider, id, null, "内置打印机恢复字段无效");
                return;
            }

            // A database epoch that moved since the last snapshot also starts a new generation,
            // even for the same resource and cookie.
            if (!Objects.equals(currentResourceId, resource) || !Objects.equals(currentCookie, cookie)
                || (hasDatabase && sessionStore != null && resourceSnapshot != sessionStore.currentEpoch())) {
                requestGeneration++;
                recoveryAuthority = null;
                onPermissionGranted = onPermissionDenied = null;
                printerManager.reset();
                currentResourceId = resource;
                currentCookie = cookie;
            }
            // If built-in recovery cannot or should not start, the current status is sent back
            // instead of an error. That covers no built-in support, an external default, a
            // recovery already running, the 2 s block, or a manager that is busy connecting,
            // scanning or already connected.
            if (!PrinterBinding.isSunmiV3() || defaultKind.equals("external")
                || recoveryPending || SystemClock.elapsedRealtime() < builtinBlockedUntil
                || Arrays.asList("connected", "connecting", "scanning").contains(printerManager.getState())) {
                respond(replyProvider, id, buildStatusJson(), null);
                return;
            }
            if (!hasPermissions()) {
                respond(replyProvider, id, null, "未获得蓝牙权限，请在设置中允许");
                return;
            }
            // These are set before the task is queued, so a second request in the same 2 s window
            // is answered with status only.
            recoveryPending = true;
            recoveryId = id;
            builtinBlockedUntil = SystemClock.elapsedRealtime() + 2_000L;
            // With a database the prefetched scope is never used, and the task gets recovered as
            // null.
            PrintSession pending = hasDatabase ? null : recoveryTask;
            if (pending != null) {
                long now = SystemClock.elapsedRealtime();
                // A prefetched scope is used once, and only for the same request, resource, cookie and generation.
                if (!pending.consumed && pending.recoveryId.equals(id) && pending.resourceId.equals(resource) && Objects.equals(pending.cookie, cookie) && pending.generation == authorityGeneration && pending.isFresh(now)) {
                    pending.consumed = true;
                    recovered = recoveryTask;
                }
            }
        }
        // label_leave, label_pause and label_cancel must have exactly three fields; every other
        // action must be in this list.
        if (!action.equals("label_leave") && !action.equals("label_pause") && !action.equals("label_cancel")) {
            if (!Arrays.asList("label_status", "label_scan", "label_connect", "label_connect_saved", "label_recover_builtin", "label_save", "label_clear", "print_job", "print_editor_job", "print_status", "confirm_output").contains(action)) {
                respond(replyProvider, id, null, "不支持的标签操作");
                return;
            }
            if (action.equals("label_connect_saved") && (request.length() != 4 || !(request.opt("bluetooth_address") instanceof String))) {
                respond(replyProvider, id, null, "默认打印机连接字段无效");
                return;
            }
        } else if (request.length() != 3) {
            respond(replyProvider, id, null, "取消操作字段无效");
            return;
        } else {
            requestGeneration++;
            recoveryAuthority = null;
            onPermissionGranted = onPermissionDenied = null;
            // Pause keeps an established connection and only stops one that is not yet connected;
            // leave disconnects and cancel cancels.
            if (action.equals("label_pause")) {
                printerManager.disconnectUnlessConnected();
            } else if (action.equals("label_leave")) printerManager.disconnect();
            else printerManager.cancel();
            respond(replyProvider, id, buildStatusJson(), null);
            return;
        }
        if (!Objects.equals(currentResourceId, resource) || !Objects.equals(currentCookie, cookie)) {
            requestGeneration++;
            recoveryAuthority = null;
            printerManager.reset();
            currentResourceId = resource;
            currentCookie = cookie;
        }
        long generation = requestGeneration;
        // The database epoch at queue time lets the task notice a database change; it is
        // Long.MIN_VALUE without a database.
        long ttlEpoch = hasDatabase && sessionStore != null ? sessionStore.currentEpoch() : Long.MIN_VALUE;
        // Recovery work started by this task has 20 s from now to finish.
        long recoveryDeadline = SystemClock.elapsedRealtime() + 20_000L;
        connectExecutor.execute(new PrintJobTask(this, generation, cookie, recovery, id, ttlEpoch, recoveryDeadline, resource, action, request, replyProvider, recovered));
    }

    /**
     * Synchronized so two callers cannot each open a database. The first call forces the file open
     * and marks stored intents uncertain before publishing the instance.
     */
    public final synchronized LocalPosDatabase getImmediateLabelDb() throws JSONException {
        if (immediateLabelDb == null) {
            LocalPosDatabase db = new LocalPosDatabase(activity.getApplicationContext(), "jalvalia_immediate_labels_v1.db", null, 1, 2);
            db.getWritableDatabase();
            db.markIntentsUncertain();
            immediateLabelDb = db;
        }
        return immediateLabelDb;
    }

    /** Asks the server which account owns the given product database resource. */
    public final JSONObject fetchAccountScope(String resourceId, String cookie) throws IOException, JSONException {
        // The id goes into a request header, so empty, overlong or line-break-containing values
        // are refused before any connection is opened.
        if (resourceId.isEmpty() || resourceId.length() > 200 || resourceId.contains("\r") || resourceId.contains("\n")) {
            throw new SecurityException("请先选择商品数据库");
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + "/api/printer-connections/scope")
            .openConnection();
        connection.setConnectTimeout(8000);
        connection.setReadTimeout(8000);
        // Redirects are not followed, so a 3xx reply falls through to the generic failure message
        // below.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("x-zhiheng-database-resource", resourceId);
        connection.setRequestProperty("User-Agent", "NimbusAndroid/1.32.48");
        // A null cookie sends the request without a Cookie header.
        if (cookie != null) {
            connection.setRequestProperty("Cookie", cookie);
        }
        try {
            int responseCode = connection.getResponseCode();
            if (responseCode != 200) {
                // 401 and 403 get their own messages; any other non-200 code, including redirects,
                // gets the generic one.
                throw new SecurityException(responseCode == 401
                    ? "请先登录店主账号"
                    : responseCode == 403
                    ? "请用该商品数据库的店主账号管理打印机"
                    : "无法确认商品数据库，请检查连接后重试");
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream input = connection.getInputStream()) {
                byte[] buffer = new byte[2048];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    body.write(buffer, 0, read);
                    // Responses larger than 16 KiB are rejected.
                    if (body.size() > 16384) {
                        throw new SecurityException("连接身份响应无效");
                    }
                }
            }
            JSONObject scope = new JSONObject(new String(body.toByteArray(), StandardCharsets.UTF_8));
            // The reply must name a user and echo back exactly the requested resource id.
            if (scope.optString("user_id").isEmpty() || !resourceId.equals(scope.optString("resource_id"))) {
                throw new SecurityException("商品数据库身份不匹配");
            }
            return scope;
        } finally {
            // Runs on both the success and the failure paths, so the connection is always
            // released.
            connection.disconnect();
        }
    }

    /** Returns the prefetched account scope of a still fresh recovery session, or null. */
    public static AuthorizedScope takePrefetchedAuthority(PrintSession session) {
        if (session != null) {
            try {
                // Waits at most 500 ms for the prefetched scope. A timeout, a failed fetch or a
                // scope that AuthorizedScope.parse rejects all end in null.
                JSONObject scope = (JSONObject) session.future.get(500L, TimeUnit.MILLISECONDS);
                AuthorizedScope authority = AuthorizedScope.parse(session.resourceId, scope);
                // Freshness is checked after the wait, because the wait itself can take up to 500
                // ms.
                if (session.isFresh(SystemClock.elapsedRealtime())) {
                    Log.i("NimbusPrinterTiming", "recovery authority prefetched");
                    return authority;
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the caller can still see the interruption.
                Thread.currentThread().interrupt();
            } catch (Exception ignored) {
            }
        }
        return null;
    }

    /**
     * True only when the bridge is open, the generation is current, the WebView shows an allowed
     * main-frame page of baseUrl and the cookie still equals the one the request captured.
     */
    public final boolean checkAuthorizedNow(long generation, String cookie) {
        if (closed || generation != requestGeneration) return false;
        return isAllowedPage(baseUrl, baseUrl, pageSource.getUrl(), true) && Objects.equals(cookie, cookieManager.getCookie(baseUrl));
    }

    public final boolean isAuthorized(long generation, String cookie) {
        // 关闭 closed、读取 URL 和访问 CookieManager 都必须只发生在主线程。
        if (closed || generation != requestGeneration) return false;
        // Already on the main thread: posting and then waiting would block the looper that has to
        // run the check, so the check runs directly.
        if (Looper.myLooper() == mainHandler.getLooper()) return checkAuthorizedNow(generation, cookie);
        java.util.concurrent.FutureTask<Boolean> authorizationCheck =
            new java.util.concurrent.FutureTask<>(() -> checkAuthorizedNow(generation, cookie));
        // If the post is refused, for example because the looper is quitting, the check counts as
        // failed.
        if (!mainHandler.post(authorizationCheck)) return false;
        try {
            // Waits at most 2 s. A timeout or a thrown check returns false and cancels the task
            // without interrupting it.
            return authorizationCheck.get(2, java.util.concurrent.TimeUnit.SECONDS);
        } catch (InterruptedException interruptedException) {
            authorizationCheck.cancel(false);
            Thread.currentThread().interrupt();
            return false;
        } catch (java.util.concurrent.ExecutionException | java.util.concurrent.TimeoutException frameworkException) {
            authorizationCheck.cancel(false);
            return false;
        }
    }

    /**
     * Every permission required for this SDK level must be granted; one missing permission makes
     * the result false.
     */
    public final boolean hasPermissions() {
        for (String permission : PrinterConnectionManager.requiredPermissions(Build.VERSION.SDK_INT, false)) {
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) return false;
        }
        return true;
    }

    /**
     * Sends {id, ok, data} on success or {id, ok:false, error} on failure; a null data leaves the
     * data key out, and send errors are dropped.
     */
    public static void respond(ReplyProxyPeer replyProvider, String id, JSONObject data, String error) {
        try {
            JSONObject response = new JSONObject().put("id", id).put("ok", error == null);
            if (error == null) response.put("data", data); else response.put("error", error);
            replyProvider.postMessage(response.toString());
        } catch (Exception ignored) {
        }
    }

    /**
     * Each manager field is read in its own synchronized block, so the fields need not come from
     * one single moment. can_print is always false.
     */
    public final JSONObject buildStatusJson() {
        JSONObject response = new JSONObject();
        JSONArray devices = new JSONArray();
        try {
            // Manager state is read under the manager's own lock.
            ArrayList<DeviceEntry> safeDevices;
            // The device list is copied under the lock, so it can be iterated after the lock is
            // released.
            synchronized (printerManager) {
                safeDevices = new ArrayList<>(printerManager.devices.values());
            }
            for (DeviceEntry device : safeDevices) {
                devices.put(new JSONObject().put("id", device.address).put("name", device.name).put("tail", device.tail)
                    .put("mode", device.type).put("bonded", device.bonded).put("discovered", device.discovered));
            }
            response.put("devices", devices)
                .put("driver", printerManager.getLabelType())
                .put("phase", printerManager.getState());
            String message;
            synchronized (printerManager) {
                message = printerManager.statusMessage;
            }
            response.put("message", message)
                .put("connected_id", printerManager.getConnectedAddress());
            String preferredId;
            synchronized (printerManager) {
                preferredId = printerManager.selectedAddress;
            }
            response.put("preferred_id", preferredId);
            String preferredMode;
            synchronized (printerManager) {
                preferredMode = printerManager.connectionType;
            }
            response.put("preferred_mode", preferredMode)
                .put("can_print", false);
        } catch (JSONException ignored) {
        }
        return response;
    }

    /**
     * Example: "label_status" and "print_job" are label commands, while "status" is not.
     */
    public static boolean isLabelCommand(String action) {
        return action.startsWith("label_") || Arrays.asList("print_job", "print_editor_job", "print_status", "confirm_output").contains(action);
    }

    /**
     * Accepts only a main frame whose origin equals baseUrl, where mainOrigin is baseUrl too, with
     * the path "/", "/index.html" or "/app"; query strings do not affect the path check.
     */
    public static boolean isEntryPage(String baseUrl, String mainOrigin, String reportedUrl, boolean mainFrame) {
        if (!mainFrame || !baseUrl.equals(mainOrigin)) return false;
        try {
            Uri url = Uri.parse(reportedUrl);
            String path = url.getPath();
            return baseUrl.equals(url.getScheme() + "://" + url.getAuthority()) && ("/".equals(path) || "/index.html".equals(path) || "/app".equals(path));
        } catch (Exception ignored) { return false; }
    }

    /**
     * Besides entry pages, accepts "/employee" and "/employee.html" on the same origin, but only
     * when the URL carries no user info.
     */
    public static boolean isAllowedPage(String baseUrl, String mainOrigin, String reportedUrl, boolean mainFrame) {
        if (isEntryPage(baseUrl, mainOrigin, reportedUrl, mainFrame)) return true;
        if (!mainFrame || !baseUrl.equals(mainOrigin)) return false;
        try {
            Uri url = Uri.parse(reportedUrl);
            String path = url.getPath();
            return baseUrl.equals(url.getScheme() + "://" + url.getAuthority()) && url.getUserInfo() == null &&
                ("/employee".equals(path) || "/employee.html".equals(path));
        } catch (Exception ignored) { return false; }
    }

}
