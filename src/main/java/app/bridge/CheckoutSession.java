/*
 * Guards receipt sending from a web page by checking a generation counter and the page's current
 * login cookie before and after each backend call. invalidate raises the generation, clears the
 * cached grant and closes any Bluetooth socket, so work started earlier fails its next
 * verifyPageState. requestSession posts to the session endpoint built by openBackendPost and
 * stores the returned grant in the shared CachedGrant. On a network error it accepts a still-fresh
 * cached grant for the same resource and cookie. Replies reach the page on the main thread through
 * postResult.
 */
package app.bridge;

import android.bluetooth.BluetoothSocket;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.CookieManager;

import com.jalvalia.mobile.MainActivity;

import app.boundary.ReplyProxyPeer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CheckoutSession {
    public final MainActivity activity;
    public final CookieManager cookieManager;
    public final SelectionWebView page;
    public final String baseUrl;
    public final LocalPosDatabase dbHelper;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    public final ConditionCheck remoteMode;
    public final MainTask receiptCallback;
    public final CachedGrant session = new CachedGrant();
    /**
     * Raised by invalidate. Callers capture it before starting work and pass it back to
     * verifyPageState, which rejects any mismatch.
     */
    public volatile long generation;
    public volatile BluetoothSocket socket;
    public volatile boolean invalidated;

    public CheckoutSession(
            MainActivity activity,
            SelectionWebView page,
            String baseUrl,
            CookieManager cookieManager,
            ConditionCheck remoteMode,
            MainTask receiptCallback
    ) {
        session.resourceId = "";
        session.cookie = "";
        this.activity = activity;
        this.page = page;
        this.baseUrl = baseUrl;
        this.cookieManager = cookieManager;
        this.remoteMode = remoteMode;
        this.receiptCallback = receiptCallback;
        this.dbHelper = new LocalPosDatabase(
                activity.getApplicationContext(),
                "checkout-receipt-output-v1.db",
                null,
                1,
                1
        );
    }

    /**
     * Returns 64 lowercase hex characters. Each of the 32 digest bytes is masked with 255, so a
     * byte of -1 prints as ff and not as a sign-extended value.
     */
    public static String sha256Hex(String rawValue) throws NoSuchAlgorithmException {
        StringBuilder result = new StringBuilder();
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(rawValue.getBytes(StandardCharsets.UTF_8));
        for (byte value : digest) result.append(String.format(Locale.ROOT, "%02x", value & 255));
        return result.toString();
    }

    public final void invalidate() {
        // The generation is raised before the grant is cleared and the socket closed, so from this
        // point any verifyPageState call fails for work captured under the old generation.
        generation += 1;
        session.clear();
        BluetoothSocket socket = this.socket;
        if (socket != null) {
            try {
                // Close failures are ignored so that invalidation always runs to the end.
                socket.close();
            } catch (Exception ignored) {
            }
        }
    }

    public final void verifyPageState(long expectedGeneration, String expectedCookie) throws InterruptedException, ExecutionException, TimeoutException {
        // The cheap checks come first. The invalidated flag, the generation and the cookie now
        // stored for baseUrl must all match what the caller captured, so a logout or any cookie
        // change makes the strings differ.
        if (invalidated || expectedGeneration != generation || !Objects.equals(expectedCookie, cookieManager.getCookie(baseUrl))) {
            throw new SecurityException("页面或登录状态已变化，已停止小票发送");
        }
        FutureTask<?> check = new FutureTask<>(new TaskCallable(this, 1));
        // The task must run on the main looper. When this thread is already that looper, it runs
        // inline, because a posted task could never run while this thread blocks in get.
        if (Looper.myLooper() == mainHandler.getLooper()) check.run();
        else if (!mainHandler.post(check)) throw new SecurityException("小票页面已关闭");
        // A false result, an exception from the task (ExecutionException) or no answer within two
        // seconds (TimeoutException) all stop the send.
        if (!(Boolean) check.get(2L, TimeUnit.SECONDS)) throw new SecurityException("小票页面已关闭");
    }

    public static boolean isSameOriginPage(String baseOrigin, String expectedOrigin, String currentUrl, boolean startupComplete) {
        if (!startupComplete || !baseOrigin.equals(expectedOrigin)) return false;
        try {
            Uri current = Uri.parse(currentUrl);
            return current.getUserInfo() == null
                    && baseOrigin.equals(current.getScheme() + "://" + current.getAuthority())
                    && Arrays.asList("/", "/app", "/index.html").contains(current.getPath());
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * A JSON POST to the backend through the local server's /api/ proxy, sent as the app's own page
     * would send it: for one database resource, with the page's login cookie and CSRF token.
     */
    public static HttpURLConnection openBackendPost(String baseUrl, String path, String resourceId, String cookieHeader) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + path).openConnection();
        // The connect and read timeouts of eight seconds each bound how long a caller on the
        // executor waits before an IOException.
        connection.setConnectTimeout(8_000);
        connection.setReadTimeout(8_000);
        // Redirects are not followed, so a 3xx reaches the caller's status check and counts as a
        // refusal.
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("x-zhiheng-client-platform", "ANDROID");
        connection.setRequestProperty("x-zhiheng-client-version", "1.32.48");
        connection.setRequestProperty("Origin", baseUrl);
        connection.setRequestProperty("x-zhiheng-database-resource", resourceId);
        connection.setRequestProperty("User-Agent", "AcmeAndroid/1.32.48");
        if (cookieHeader != null) {
            connection.setRequestProperty("Cookie", cookieHeader);
            // Each cookie pair is split only at its first '=', so a value that contains '='
            // survives. The CSRF cookie's value is URL-decoded, so ab%3D becomes ab=. If that
            // cookie appears twice, the later one sets the header.
            for (String cookie : cookieHeader.split(";")) {
                String[] parts = cookie.trim().split("=", 2);
                if (parts.length == 2 && "price_finder_csrf".equals(parts[0])) {
                    String value = URLDecoder.decode(parts[1], "UTF-8");
                    connection.setRequestProperty("x-csrf-token", value);
                }
            }
        }
        return connection;
    }

    public final void requestSession(String resourceId, String expectedCookie, long expectedGeneration) throws IOException, InterruptedException, ExecutionException, TimeoutException, JSONException {
        verifyPageState(expectedGeneration, expectedCookie);
        // elapsedRealtime is monotonic, so changing the wall clock cannot stretch the cache. The
        // now >= epoch test also rejects an epoch that lies ahead of now.
        long now = SystemClock.elapsedRealtime();
        // A recent grant for the same resource and cookie lets a network failure pass
        boolean cachedValid = false;
        synchronized (session) {
            // Example: with epoch 10000 and expiresIn 60000, a now of 69999 is still valid and
            // 70000 is not. The flag only matters if the request below fails with an IOException.
            cachedValid = session.valid && session.resourceId.equals(resourceId)
                    && Objects.equals(session.cookie, expectedCookie) && now >= session.epoch && now - session.epoch < session.expiresIn;
        }
        HttpURLConnection connection = openBackendPost(baseUrl, "/api/database-access/session", resourceId, expectedCookie);
        try {
            connection.setDoOutput(true);
            try (OutputStream body = connection.getOutputStream()) {
                body.write(new JSONObject().put("resource_id", resourceId).put("remote", remoteMode.getAsBoolean()).toString().getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            // Any 3xx or 4xx except 408 and 429 counts as a refusal and clears the grant. A 403
            // therefore ends with a SecurityException, while 408, 429 and 5xx become an
            // IOException that a fresh cached grant may absorb below.
            if (code >= 300 && code < 500 && code != 408 && code != 429) {
                session.clear();
                throw new SecurityException("当前账号没有所选数据库的收银权限，请重新连接");
            }
            if (code != 200) throw new IOException("收银授权暂时无法核实");
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            try (InputStream input = connection.getInputStream()) {
                byte[] buffer = new byte[2048];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    data.write(buffer, 0, count);
                    // The size is checked after each chunk, so up to 32768 bytes are accepted, and
                    // the read stops at most one 2048-byte chunk past that.
                    if (data.size() > 32768) throw new SecurityException("收银授权响应无效");
                }
            }
            JSONObject grant = new JSONObject(data.toString("UTF-8"));
            // Checked again after the network wait, so a grant fetched for a page that changed in
            // the meantime is never stored.
            verifyPageState(expectedGeneration, expectedCookie);
            session.store(now, resourceId, expectedCookie, grant);
        } catch (SecurityException | JSONException error) {
            session.clear();
            throw error;
        } catch (IOException error) {
            // Even on the cached path the page must still be current, and verifyPageState throws
            // its own exception if it is not.
            verifyPageState(expectedGeneration, expectedCookie);
            // With a fresh cached grant the method returns normally and leaves that grant in
            // place.
            if (!cachedValid) throw error;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Accepts a grant only when resource_id equals resourceId, user_id and device_id are
     * non-empty, access_token has the dbaccess. prefix, permissions holds checkout_sale, and
     * expires_at is later than now. A missing expires_at throws JSONException, and an unparsable
     * one throws from OffsetDateTime.parse.
     */
    public static void requireCheckoutPermission(String resourceId, JSONObject grant) throws JSONException {
        boolean permitted = false;
        JSONArray permissions = grant.optJSONArray("permissions");
        if (permissions != null) {
            for (int index = 0; index < permissions.length(); index += 1) {
                // With |= the flag stays true once any entry matches. A null entry reads as an
                // empty string and does not match.
                permitted |= "checkout_sale".equals(permissions.optString(index));
            }
        }
        if (!resourceId.equals(grant.optString("resource_id"))
                || grant.optString("user_id").isEmpty()
                || grant.optString("device_id").isEmpty()
                || !grant.optString("access_token").startsWith("dbaccess.")
                || !permitted) {
            throw new SecurityException("当前设备没有有效收银权限");
        }
        String expiresAt = grant.getString("expires_at");
        LinkedHashMap entries = ReceiptFormat.PAYMENT_METHOD_LABELS;
        // An expiry equal to the current instant is rejected, because isAfter is strict.
        if (!OffsetDateTime.parse(expiresAt).toInstant().isAfter(Instant.now())) {
            throw new SecurityException("当前设备没有有效收银权限");
        }
    }

    public final void postResult(ReplyProxyPeer promise, String requestId, JSONObject result, String error) {
        // Every reply is handed to the main thread, so callers on the executor never touch the
        // page directly.
        mainHandler.post(new ResponseTask(this, requestId, error, result, promise));
    }
}
