/*
 * Exposes activity features to page JavaScript. Calls arrive on a WebView background thread, so UI
 * work is posted with runOnUiThread as small task objects. Results come back as JSON strings or
 * booleans. Methods that touch backups, save jobs, drafts and storage first call
 * ensureLocalAccess, then forward to the activity's database, repositories or storage cleaner. Any
 * exception is turned into an {"error":...} reply by errorResponse, so the page gets a string back
 * and no exception escapes. Long-running work such as storage scans and release checks runs on
 * named threads, each behind an atomic flag that lets only one run at a time. Several calls
 * capture activity.pageGeneration so the posted task knows which page asked.
 */
package app.bridge;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.jalvalia.mobile.MainActivity;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public final class JsBridge {
    public final MainActivity activity;
    /**
     * Set from false to true by requestStorageReport; while it is true, further scan requests
     * return false.
     */
    public final AtomicBoolean storageScanRunning;

    public JsBridge(MainActivity activity) { this.activity = activity; storageScanRunning = new AtomicBoolean(); }

    /**
     * The four update and permission actions are posted to the UI thread as MainTask kinds 10 to
     * 13.
     */
    @JavascriptInterface public void downloadLatestUpdate() { activity.runOnUiThread(new MainTask(activity, 10)); }

    @JavascriptInterface public void installReadyUpdate() { activity.runOnUiThread(new MainTask(activity, 11)); }

    @JavascriptInterface public void installSpanishVoicePack() { activity.runOnUiThread(new MainTask(activity, 12)); }

    @JavascriptInterface public void requestNetworkInfoPermission() { activity.runOnUiThread(new MainTask(activity, 13)); }

    @JavascriptInterface public String getNetworkInfo() {
        Context c = activity;
        try {
            ConnectivityManager cm = (ConnectivityManager) c.getSystemService(
                Context.CONNECTIVITY_SERVICE);
            if (cm == null) return "{\"transport\":\"unknown\"}";
            // Any Wi-Fi network wins, even when it is not the active one; only when none exists is
            // the active network reported.
            for (Network n : cm.getAllNetworks()) {
                NetworkCapabilities cap = cm.getNetworkCapabilities(n);
                if ("wifi".equals(BackupSupport.transportName(cap)))
                    return BackupSupport.buildNetworkInfo(c, cm, n, cap).toString();
            }
            Network n = cm.getActiveNetwork();
            // With no active network, a fixed offline reply is returned. A missing manager or any
            // exception gives transport "unknown".
            if (n == null) return "{\"transport\":\"offline\",\"internet\":false,"
                + "\"internet_validated\":false,\"active_transport\":\"offline\","
                + "\"active_internet_validated\":false}";
            return BackupSupport.buildNetworkInfo(c, cm, n, cm.getNetworkCapabilities(n)).toString();
        } catch (Exception e) {
            return "{\"transport\":\"unknown\"}";
        }
    }

    @JavascriptInterface public String getMotionProfile() {
        JSONObject o = new JSONObject();
        try {
            // JSONObject.put declares a checked exception, so even the default tier needs a try;
            // tier "lite" is the fallback for every later failure.
            o.put("tier", "lite");
        } catch (Exception e) {
            return o.toString();
        }
        try {
            ActivityManager am = activity == null ? null
                : (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
            if (am == null) return o.toString();
            ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(info);
            boolean low = am.isLowRamDevice();
            int cores = Runtime.getRuntime().availableProcessors();
            // Tier is put last, so a failure partway through the chain leaves it at "lite".
            o.put("total_memory_bytes", info.totalMem)
                .put("low_ram", low)
                .put("cpu_cores", cores)
                .put("tier", !low && info.totalMem > 4L * 1024L * 1024L * 1024L
                    && cores > 4 ? "standard" : "lite");
        } catch (Exception ignored) {}
        return o.toString();
    }

    @JavascriptInterface public String getDeviceInfo() {
        try {
            return new JSONObject()
                .put("manufacturer", Build.MANUFACTURER)
                .put("model", Build.MODEL)
                .put("android_version", Build.VERSION.RELEASE)
                .put("app_version", "1.32.48")
                .toString();
        } catch (Exception e) {
            return "{}";
        }
    }

    @JavascriptInterface public int getSystemTextZoom() {
        return activity.getFontScalePercent();
    }

    @JavascriptInterface public int getAppTextZoom() {
        return activity.getTextZoomSetting();
    }

    @JavascriptInterface public void setAppTextZoom(int percent) {
        // Only 0, 45, 60, 85, 100, 115, 130 and 145 pass; any other value is dropped without a
        // reply.
        if (percent != 0 && percent != 45 && percent != 60
                && percent != 85 && percent != 100 && percent != 115
                && percent != 130 && percent != 145) return;
        activity.runOnUiThread(new TextZoomTask(this, percent));
    }

    @JavascriptInterface public String getCameraDiagnostics() {
        try {
            PackageInfo webView = WebView.getCurrentWebViewPackage();
            return new JSONObject()
                .put("permission", activity.checkSelfPermission(
                    Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
                .put("stage", activity.permissionState)
                .put("visible", activity.started)
                .put("webview_version", webView == null ? "unknown" : webView.versionName)
                .toString();
        } catch (Exception e) {
            return "{}";
        }
    }

    @JavascriptInterface public String getVersionInfo() {
        return MainActivity.buildVersionInfo(activity);
    }

    @JavascriptInterface public void checkForUpdates() {
        activity.runOnUiThread(new JsBridgeUiTask(this, 0));
    }

    @JavascriptInterface public String getServerBase() {
        // Without a running local server, a fixed base URL is returned.
        return activity.localServer == null ? "https://pos.example/" : activity.localServer.serverBase();
    }

    @JavascriptInterface public String getProductBackupStatus(String scope) {
        try {
            // This method and the ones after it share a pattern: check access, call one backend
            // method, and reply with its JSON or an error object.
            ensureLocalAccess();
            return activity.backupDatabase.syncStatus(scope).toString();
        } catch (Exception e) {
            return errorResponse(e);
        }
    }

    @JavascriptInterface public String applyProductBackupPage(
        String scope, String json) {
        try {
            ensureLocalAccess();
            // The size cap rejects a page before it is parsed; anything over 1,000,000 characters,
            // or null, becomes an error reply.
            if (json == null || json.length() > 1000000) {
                throw new IllegalArgumentException("商品备份分页过大");
            }
            return activity.backupDatabase
                .applyProductSnapshot(scope, new JSONObject(json))
                .toString();
        } catch (Exception e) {
            return errorResponse(e);
        }
    }

    @JavascriptInterface public String applyConfirmedProductPrices(
        String scope, String json) {
        try {
            ensureLocalAccess();
            if (json == null || json.length() > 4096) {
                throw new IllegalArgumentException("已保存价格资料无效");
            }
            boolean updated = activity.backupDatabase.confirmProductPrice(
                scope, new JSONObject(json));
            return new JSONObject()
                .put("updated", updated)
                .toString();
        } catch (Exception e) {
            // Unlike its neighbours, this reply always carries a fixed message, even when
            // ensureLocalAccess or parsing is what failed.
            return new JSONObject(Collections.singletonMap("error",
                "手机备份价格更新失败")).toString();
        }
    }

    @JavascriptInterface public String searchProductBackupProducts(
        String scope, String query, int limit) {
        try {
            ensureLocalAccess();
            LocalPosDatabase database = activity.backupDatabase;
            // Holds the database's monitor during the search, with the offset fixed at 0. The
            // paged variant below passes the caller's offset and takes no lock here.
            synchronized (database) {
                return database.searchProducts(scope, query, 0, limit)
                    .toString();
            }
        } catch (Exception e) {
            return errorResponse(e);
        }
    }

    @JavascriptInterface public String searchProductBackupProductsPage(
        String scope, String query, int offset, int limit) {
        try {
            ensureLocalAccess();
            return activity.backupDatabase
                .searchProducts(scope, query, offset, limit)
                .toString();
        } catch (Exception e) {
            return errorResponse(e);
        }
    }

    @JavascriptInterface public String getProductBackupDiagnostics(
        String scope) {
        try {
            ensureLocalAccess();
            return activity.backupDatabase.offlineEditorCounts(scope).toString();
        } catch (Exception e) {
            return errorResponse(e);
        }
    }

    @JavascriptInterface public String readProductBackupProduct(
        String scope, String productRecordId) {
        try {
            ensureLocalAccess();
            return activity.backupDatabase
                .productSummary(scope, productRecordId)
                .toString();
        } catch (Exception e) {
            return errorResponse(e);
        }
    }

    @JavascriptInterface public String readProductEditorSnapshot(
        String scope, String productRecordId) {
        try {
            ensureLocalAccess();
            return activity.backupDatabase
                .offlineProductForEdit(scope, productRecordId)
                .toString();
        } catch (Exception e) {
            return errorResponse(e);
        }
    }

    @JavascriptInterface public String resetProductBackupStage(
        String scope) {
        try {
            ensureLocalAccess();
            // After the reset starts, the fresh sync status is returned so the page sees the new
            // stage at once.
            activity.backupDatabase.beginProductReset(scope);
            return activity.backupDatabase.syncStatus(scope).toString();
        } catch (Exception e) {
            return errorResponse(e);
        }
    }

    @JavascriptInterface public String getStorageReport() {
        try {
            ensureLocalAccess();
            return activity.storageCleaner.scan().toString();
        } catch (Exception e) {
            return errorResponse(e);
        }
    }

    /**
     * Replies with a boolean, not JSON. False means access was denied, the scope is not 1 to 64
     * digits or hyphens, or a scan is already running.
     */
    @JavascriptInterface public boolean requestStorageReport(String scope) {
        try {
            ensureLocalAccess();
        } catch (SecurityException ignored) {
            return false;
        }
        if (scope == null || !scope.matches("[0-9-]{1,64}")
                || !storageScanRunning.compareAndSet(false, true)) return false;
        // The page generation at request time goes with the task, which runs on its own
        // "pos-storage-scan" thread.
        long epoch = activity.pageGeneration;
        new Thread(new CheckoutTask(this, epoch, scope, 0), "pos-storage-scan").start();
        return true;
    }

    @JavascriptInterface public String deleteStorageEntries(
        String scope, String entries, boolean recursive) {
        try {
            ensureLocalAccess();
            if (entries == null || entries.length() > 20000) {
                throw new IllegalArgumentException("所选文件过多");
            }
            // A null or over-20,000-character selection is rejected before parsing.
            JSONArray input = new JSONArray(entries);
            // If the selection has no backup entries, deleteSelected receives no owned names.
            Set<String> ownedBackupNames = Collections.emptySet();
            // Only selections that need account verification read cookies. Access is checked again
            // and the cookies are read a second time; if they differ, the account changed mid-call
            // and nothing is deleted.
            if (activity.storageCleaner.requiresAccountVerification(scope, input)) {
                String origin = activity.localServer.localUrl();
                String cookies = CookieManager.getInstance().getCookie(origin);
                ownedBackupNames = BackupSupport.collectOwnedDatabaseNames(cookies);
                ensureLocalAccess();
                String checkedCookies = CookieManager.getInstance().getCookie(origin);
                // If the first cookie read returns null, this comparison throws and the caller
                // gets an error reply.
                if (!cookies.equals(checkedCookies)) {
                    throw new SecurityException("登录账号已变化，请重新打开存储管理");
                }
            }
            return activity.storageCleaner
                .deleteSelected(scope, input, recursive, ownedBackupNames)
                .toString();
        } catch (Exception e) {
            return errorResponse(e);
        }
    }

    @JavascriptInterface public String saveProductSaveJob(
        String scope, String json) {
        try {
            ensureLocalAccess();
            // The cap is 33,554,432 characters, that is 32 × 1024 × 1024.
            if (json == null || json.length() > 33554432) {
                throw new IllegalArgumentException("待保存资料过大");
            }
            return activity.syncRepository
                .enqueue(scope, new JSONObject(json))
                .toString();
        } catch (Exception e) {
            return errorResponse(e);
        }
    }

    @JavascriptInterface public String listProductSaveJobs(String scope) {
        try {
            ensureLocalAccess();
            return activity.syncRepository.list(scope).toString();
        } catch (Exception e) {
            return errorResponse(e);
        }
    }

    @JavascriptInterface public String readProductSaveJob(
        String scope, String jobId) {
        try {
            ensureLocalAccess();
            JSONObject job = activity.syncRepository.find(scope, jobId);
            // A missing job comes back as the literal text "null", which the page's JSON parser
            // turns into null.
            return job == null ? "null" : job.toString();
        } catch (Exception e) {
            return errorResponse(e);
        }
    }

    @JavascriptInterface public String transitionProductSaveJob(
        String scope, String jobId, String requestTokenHash, String status, String error) {
        try {
            ensureLocalAccess();
            // The request token hash is passed through to the repository together with the new
            // status and error text.
            return activity.syncRepository
                .updateState(scope, jobId, requestTokenHash, status, error)
                .toString();
        } catch (Exception e) {
            return errorResponse(e);
        }
    }

    @JavascriptInterface public String checkpointProductSaveJob(
        String scope, String jobId, String json) {
        try {
            ensureLocalAccess();
            // Progress checkpoints are capped at 256 × 1024 = 262,144 characters.
            if (json == null || json.length() > 256 * 1024) {
                throw new IllegalArgumentException("保存进度无效");
            }
            return activity.syncRepository
                .updateProgress(scope, jobId, new JSONObject(json))
                .toString();
        } catch (Exception e) {
            return errorResponse(e);
        }
    }

    @JavascriptInterface public String removeConfirmedProductSaveJob(
        String scope, String jobId) {
        try {
            ensureLocalAccess();
            activity.syncRepository.deleteConfirmed(scope, jobId);
            // A fixed success reply; a failed delete instead throws and becomes an error reply.
            return "{\"ok\":true}";
        } catch (Exception e) {
            return errorResponse(e);
        }
    }

    @JavascriptInterface public String discardEditingProductSaveJob(
        String scope, String jobId) {
        try {
            ensureLocalAccess();
            activity.syncRepository.discard(scope, jobId);
            return "{\"ok\":true}";
        } catch (Exception e) {
            return errorResponse(e);
        }
    }

    @JavascriptInterface public String listProductDrafts(
        String scope, String userKey, String role) {
        try {
            ensureLocalAccess();
            return activity.draftRepository
                .listDrafts(scope, userKey, role)
                .toString();
        } catch (Exception e) {
            return errorResponse(e);
        }
    }

    @JavascriptInterface public String readProductDraft(
        String scope, String productRecordId, String userKey, String role) {
        try {
            ensureLocalAccess();
            return activity.draftRepository
                .findDraft(scope, productRecordId, userKey, role)
                .toString();
        } catch (Exception e) {
            return errorResponse(e);
        }
    }

    @JavascriptInterface public String saveProductDraft(
        String scope, String productRecordId, String userKey, String role,
        String changesJson) {
        try {
            ensureLocalAccess();
            // The missing-repository case is folded into the same validation error as oversized or
            // absent changes.
            if (activity.draftRepository == null || changesJson == null
                    || changesJson.length() > 16_000) {
                throw new IllegalArgumentException("离线商品修改内容无效");
            }
            DraftStore drafts = activity.draftRepository;
            JSONObject changes = new JSONObject(changesJson);
            JSONObject saved;
            // The upsert runs under the repository's monitor and stores the changes with status
            // "pending" and null for the remaining optional arguments.
            synchronized (drafts) {
                saved = drafts.upsertChanges(scope, productRecordId, userKey, role,
                    changes, null, "pending", null);
            }
            return saved.toString();
        } catch (Exception e) {
            return errorResponse(e);
        }
    }

    @JavascriptInterface public String saveUncertainProductDraft(
        String scope, String productRecordId, String userKey, String role,
        String changesJson, String failedAt, String snapshotJson) {
        try {
            ensureLocalAccess();
            // The changes text is capped at 16,000 characters and the snapshot at 32,000; both
            // must be present.
            if (activity.draftRepository == null
                    || changesJson == null || changesJson.length() > 16_000
                    || snapshotJson == null || snapshotJson.length() > 32_000) {
                throw new IllegalArgumentException("商品修改内容无效");
            }
            return activity.draftRepository
                .createFromOnline(scope, productRecordId, userKey, role,
                    new JSONObject(changesJson), failedAt,
                    new JSONObject(snapshotJson))
                .toString();
        } catch (Exception e) {
            return errorResponse(e);
        }
    }

    @JavascriptInterface public String markProductDraft(
        String scope, String productRecordId, String userKey, String role,
        String status, String message) {
        try {
            ensureLocalAccess();
            return activity.draftRepository
                .updateStatus(scope, productRecordId, userKey, role,
                    status, message)
                .toString();
        } catch (Exception e) {
            return errorResponse(e);
        }
    }

    @JavascriptInterface public String removeProductDraft(
        String scope, String productRecordId, String userKey, String role,
        String expectedVersionId) {
        try {
            ensureLocalAccess();
            activity.draftRepository.deleteDraft(scope, productRecordId, userKey, role,
                expectedVersionId);
            return "{\"ok\":true}";
        } catch (Exception e) {
            return errorResponse(e);
        }
    }

    /**
     * Throws unless the page is ready, staff mode is off and a backup database exists.
     * SecurityException is unchecked, so each caller's catch turns it into an error reply.
     */
    public final void ensureLocalAccess() {
        if (!activity.pageReady || activity.staffMode || activity.backupDatabase == null) {
            throw new SecurityException("仅本机安卓商品数据库页面可操作备份");
        }
    }

    /**
     * Uses the exception's message, or a fixed fallback when it is null. If building the JSON
     * fails, a literal reply with the fallback is returned.
     */
    public static String errorResponse(Exception exception) {
        try {
            return new JSONObject()
                .put("error", exception.getMessage() == null
                    ? "手机商品备份失败" : exception.getMessage())
                .toString();
        } catch (Exception e) {
            return "{\"error\":\"手机商品备份失败\"}";
        }
    }

    @JavascriptInterface public void requestLatestRelease(
        String requestId) {
        // An id that is malformed (not 1 to 80 letters, digits, "_" or "-") or a dead activity
        // gets no reply at all.
        if (requestId == null || !requestId.matches("[A-Za-z0-9_-]{1,80}")
                ||
                !activity.isActivityAlive()) return;
        // checkGuard lets one release-metadata fetch run at a time. A request made while one is
        // running is answered at once with an error tied to its own id.
        if (activity.checkGuard.compareAndSet(false, true)) {
            new Thread(
                new ActivityTask(
                    activity, requestId, 1),
                "pos-release-metadata")
                .start();
        } else {
            try {
                activity.dispatchReleaseMetadata(
                    BackupSupport.buildErrorResponse(
                        requestId, "版本正在检测，请稍后重试"));
            } catch (Exception ignored) {
            }
        }
    }

    @JavascriptInterface public boolean isProductKeyboardVisible() {
        // True only while all four conditions hold, so a hidden or staff-mode page always sees
        // false.
        return activity.pageReady && !activity.staffMode && activity.resumed && activity.keyboardVisible;
    }

    @JavascriptInterface public void showProductPriceKeyboard(
        String payload) {
        // Payloads must be 1 to 128 characters. JSONObject.quote turns the payload into a quoted
        // JSON string literal before the task gets it.
        if (payload == null || payload.isEmpty() || payload.length() > 128) return;
        long epoch = activity.pageGeneration;
        String encoded = JSONObject.quote(payload);
        activity.runOnUiThread(new CheckoutTask(this, epoch, encoded, 1));
    }

    @JavascriptInterface public String setSunmiScanOptions(
        boolean ready, boolean fallbackEnabled) {
        try {
            ensureLocalAccess();
            // The current page generation travels with the posted task.
            long epoch = activity.pageGeneration;
            activity.runOnUiThread(new ScanOptionsTask(
                this, epoch, ready, fallbackEnabled));
            // "pending" echoes ready, and the reply is built before the posted task has run.
            return new JSONObject()
                .put("ok", true)
                .put("pending", ready)
                .toString();
        } catch (Exception e) {
            return errorResponse(e);
        }
    }

    @JavascriptInterface public void saveCalculatorJpegToGallery(
        String frameId, String fileName, String payload, long epoch) {
        // The arguments go to the UI task unchecked, and the epoch here comes from the caller, not
        // from pageGeneration.
        activity.runOnUiThread(new RequestTask(
            this, frameId, fileName, payload, epoch, 1));
    }

    @JavascriptInterface public void cancelCalculatorJpeg(String frameId) {
        activity.runOnUiThread(new TaskDispatcher(this, frameId, 4));
    }

    @JavascriptInterface public boolean vibrate(int intensity) {
        Context context = activity;
        try {
            Vibrator vibrator;
            // API 31 and later get the default vibrator from VibratorManager; older versions use
            // the vibrator service directly.
            if (Build.VERSION.SDK_INT >= 31) {
                VibratorManager manager = (VibratorManager) context.getSystemService(
                    Context.VIBRATOR_MANAGER_SERVICE);
                vibrator = manager == null ? null : manager.getDefaultVibrator();
            } else {
                vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            }
            if (vibrator != null && vibrator.hasVibrator()) {
                // Intensity is clamped to 1..100. Example: 100 gives 22 + 8 = 30 ms at amplitude
                // min(255, 227 + 28) = 255; 1 gives 0 + 8 = 8 ms at amplitude 2 + 28 = 30.
                int strength = Math.max(1, Math.min(100, intensity));
                // Duration and amplitude both scale with the requested strength
                vibrator.vibrate(VibrationEffect.createOneShot(Math.round(strength * 0.22) + 8L,
                    Math.max(28, Math.min(255, Math.round(strength * 2.27F) + 28))));
                return true;
            }
        } catch (Exception ignored) {}
        return false;
    }

    @JavascriptInterface public boolean playTapSound(int intensity, int kind) {
        // Locks the activity while reading soundPool, soundIds and soundLoaded, so the three are
        // read together. An out-of-range kind falls back to sound 0.
        synchronized (activity) {
            int volume = Math.max(0, Math.min(100, intensity));
            if (kind < 0 || kind >= activity.soundIds.length) {
                kind = 0;
            }
            if (volume > 0) {
                SoundPool pool = activity.soundPool;
                if (pool != null) {
                    int soundId = activity.soundIds[kind];
                    if (soundId > 0 && activity.soundLoaded[kind]) {
                        // Quadratic curve keeps low settings quiet but audible
                        float level = volume / 100.0F;
                        // Examples: volume 100 gives 0.5, volume 50 gives 0.155, and volume 10
                        // gives 0.0446. Volume 0 never plays and returns false.
                        float gain = 0.46F * level * level + 0.04F;
                        try {
                            // SoundPool.play returns 0 when playback did not start, which maps to
                            // false.
                            return pool.play(soundId, gain, gain, 1, 0, 1.0F) != 0;
                        } catch (Exception e) {
                            return false;
                        }
                    }
                }
            }
            return false;
        }
    }

    @JavascriptInterface public boolean speakMPReceipt(String payload) {
        // Speech needs a ready, non-staff, resumed page and a payload of at most 2048 characters.
        if (!activity.pageReady || activity.staffMode || !activity.resumed
                || payload == null || payload.length() > 2048) {
            return false;
        }
        try {
            JSONObject o = new JSONObject(payload);
            String text = o.optString("text", "");
            String lang = o.optString("lang", "es-AR");
            double rate = o.optDouble("rate", 1.0);
            // After parsing, the text must be 1 to 500 characters, the language es-AR or zh-CN,
            // and the rate a finite number from 0.5 to 2.0.
            if (text.isEmpty() || text.length() > 500
                || (!"es-AR".equals(lang) && !"zh-CN".equals(lang))
                || !Double.isFinite(rate) || rate < 0.5 || rate > 2.0) {
                return false;
            }
            long epoch = activity.pageGeneration;
            activity.runOnUiThread(new ReceiptPostRunnable(this, epoch, text, lang, rate));
            // True means the request was posted to the UI thread, not that speech has played.
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @JavascriptInterface public void stopMPReceiptSpeech() {
        // Unlike speakMPReceipt, stopping does not require the activity to be resumed.
        if (activity.pageReady && !activity.staffMode) activity.runOnUiThread(new JsBridgeUiTask(this, 1));
    }

}
