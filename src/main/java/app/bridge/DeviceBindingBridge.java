/*
 * Connects a local WebView page to a paired host. The constructor loads the device's pairing
 * identity from private preferences, a size-capped host config file and a keystore-backed device
 * key. Page actions enter through dispatch, and every host call goes through sendSignedRequest.
 * That method sends once, expects a 401 signature challenge, signs the challenge message with the
 * device key and sends again. Callers capture an epoch, which is the guard's sessionId or, while a
 * delegate session exists, its generation, and recheck it after each blocking step. resetSession
 * and destroy advance or end that epoch, so results from a superseded session are rejected.
 * Operator context from the host is checked against the configured host, store and device before
 * the guard accepts it.
 */
package app.bridge;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.security.keystore.KeyInfo;
import android.webkit.WebView;

import com.jalvalia.mobile.MainActivity;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DeviceBindingBridge {
    public final Context appContext;
    public final SharedPreferences devicePrefs;
    public final SessionGuard operatorGuard = new SessionGuard();
    public final LocalPosDatabase ledger;
    /**
     * One worker thread: destroy queues the final cleanup here before shutting the executor down.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final DeviceKeyStore deviceKeyManager;
    public final SecureHttpClient hostClient;
    public final JSONObject hostConfig;
    public final WebMessageHandler callbackRouter;
    public volatile SelectionWebView page;
    /**
     * Restored from preferences at construction; deviceId is replaced only after a host claim
     * passes every check in the pairing branch of dispatch.
     */
    public volatile String deviceId, storeId;
    /**
     * The employee token stays on the native side and the page only sees a placeholder;
     * resetSession moves a live token into previousEmployeeToken so logout, switch or lock can
     * still be sent afterwards.
     */
    public volatile String employeeToken, previousEmployeeToken;
    /**
     * unavailableReason is the message dispatch throws whenever hostClient is null.
     */
    public String entryUrl, unavailableReason = "主机安全连接尚未配置";
    public volatile boolean destroyed;
    public EmployeeEntryBridge employeeEntry;
    /**
     * Incremented under this object's lock before each login, logout, switch or lock request;
     * getSessionSequence returns it unless a delegate session exists.
     */
    public long sessionSequence;
    /**
     * While true, dispatch refuses every action, and isSessionReady and canRetryAuthorize both
     * report false.
     */
    public boolean storeHomeActive;
    public MainTask returnToLoginAction;
    /**
     * When set, dispatch forwards actions to this session and currentEpoch uses its generation
     * instead of the guard's sessionId.
     */
    public volatile DelegateSession delegateSession;

    public DeviceBindingBridge(MainActivity activity, LocalPosDatabase ledger) {
        callbackRouter = new WebMessageHandler(this);
        appContext = activity.getApplicationContext();
        this.ledger = ledger;
        devicePrefs = appContext.getSharedPreferences("native-device-binding-v1", Context.MODE_PRIVATE);
        deviceId = devicePrefs.getString("device", null);
        storeId = devicePrefs.getString("store", null);
        JSONObject config = null;
        SecureHttpClient client = null;
        DeviceKeyStore manager = null;
        try {
            File configFile = new File(appContext.getFilesDir(), "native-host-v1.json");
            // The size cap is checked before the file is parsed, so an oversized file fails here
            // and never reaches the reader.
            if (configFile.length() > 16384) throw new SecurityException("主机配置过大");
            config = BackupSupport.readHostConfig(configFile);
            client = new SecureHttpClient(config.getString("origin"), config.optString("spki_sha256"));
            manager = new DeviceKeyStore(appContext);
            // Key integrity is checked only for an already paired device; an unpaired one can
            // still get a host client without an existing key.
            if (deviceId != null) {
                manager.verifyKeyIntegrity();
                manager.encodePublicKey();
            }
        } catch (Exception ignored) {
            // 任何一步失败都不使用主机连接，已读取的配置和密钥对象保留。
            client = null;
            unavailableReason = "主机安全连接或原设备材料未就绪，请由主机安装端核对";
        }
        hostConfig = config;
        hostClient = client;
        deviceKeyManager = manager;
    }

    public final void bindPage(SelectionWebView view, String url) {
        if (destroyed) throw new SecurityException("原生页面已关闭");
        Uri uri = Uri.parse(url);
        if (!"http".equals(uri.getScheme()) || !"127.0.0.1".equals(uri.getHost()) ||
                uri.getPort() < 1 || uri.getUserInfo() != null ||
                uri.getQuery() != null || uri.getFragment() != null || !"".equals(uri.getPath())) {
            throw new SecurityException("员工入口需要本机可信页面");
        }
        page = view;
        entryUrl = url;
        // Without listener support the page and URL are still recorded, but no message channel is
        // registered.
        if (!app.boundary.FeatureFlags.isFeatureSupported("WEB_MESSAGE_LISTENER")) return;
        // The allowed-origin set is exactly the validated entry URL, so messages are accepted only
        // from that page.
        app.webmessage.WebViewCompat.addMessageListener(view, "JalvaliaNative", Collections.singleton(url), new WebMessageHandler(this));
    }

    /**
     * The first post carries no proof, and the host must answer 401 with code SIGNATURE_REQUIRED;
     * any other reply, a 2xx included, ends in an exception. The second post reuses the same
     * headers, including the same x-request-id, and adds x-device-proof. When abortAfterSend is
     * true the final epoch check is skipped, so a request the host has already taken still returns
     * its receipt after the session changes.
     */
    public final JSONObject sendSignedRequest(String path, JSONObject body, long token, String operatorToken, boolean abortAfterSend) throws IOException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, SignatureException, UnrecoverableKeyException, JSONException {
        if (deviceId == null || storeId == null) throw new SecurityException("本台设备尚未连接主机");
        String bodyText = body.toString();
        Map<String, String> headers = new HashMap<>();
        headers.put("x-identity-device", deviceId);
        headers.put("x-identity-store", storeId);
        headers.put("x-request-id", UUID.randomUUID().toString());
        if (operatorToken != null) headers.put("x-operator-token", operatorToken);
        JSONObject challengeResponse = hostClient.postJson(path, bodyText, headers);
        // Each network round trip can outlast a session reset, so the epoch is checked again
        // before the reply is used.
        checkEpoch(token);
        JSONObject challengeBody = challengeResponse.getJSONObject("body");
        if (challengeResponse.getInt("status") == 401 && "SIGNATURE_REQUIRED".equals(challengeBody.optString("code"))) {
            JSONObject challenge = challengeBody.getJSONObject("challenge");
            headers.put("x-device-proof", new JSONObject().put("challenge_id", challenge.getString("challenge_id")).put("signature", deviceKeyManager.sign(challenge.getString("message"))).toString());
            checkEpoch(token);
            JSONObject response = hostClient.postJson(path, bodyText, headers);
            if (!abortAfterSend) checkEpoch(token);
            return requireSuccessBody(response);
        }
        throw new SecurityException("设备请求未经过主机挑战");
    }

    /**
     * Only statuses 200 to 299 pass; for example, 204 returns its body, while 300 or 401 throws
     * with the body's detail text, or with a default message when detail is absent.
     */
    public static JSONObject requireSuccessBody(JSONObject response) throws JSONException {
        if (response.getInt("status") < 200 || response.getInt("status") >= 300) {
            throw new SecurityException(response.getJSONObject("body").optString("detail", "主机未准许此操作"));
        }
        return response.getJSONObject("body");
    }

    /**
     * Returns true only when no delegate session exists, the store home page is not active, and
     * the guard grants this token either view_products or check_scale_label.
     */
    public final boolean canRetryAuthorize(long token) {
        if (destroyed || delegateSession != null || storeHomeActive) return false;
        try {
            this.operatorGuard.requireContext(token, "view_products");
            return true;
        } catch (SecurityException ignored) {
        }
        try {
            this.operatorGuard.requireContext(token, "check_scale_label");
            return true;
        } catch (SecurityException ignored) {
        }
        return false;
    }

    public final JSONObject dispatch(long epoch, String action, JSONObject params) throws PackageManager.NameNotFoundException, IOException, URISyntaxException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, SignatureException, UnrecoverableKeyException, CertificateException, InvalidKeySpecException, JSONException {
        checkEpoch(epoch);
        if (storeHomeActive) throw new SecurityException("店主页面不允许人员身份操作");
        // While delegated, only surface.returnToLogin with empty params is handled locally; every
        // other action goes to the delegate.
        if (delegateSession != null && "surface.returnToLogin".equals(action)) {
            if (params.length() == 0 && returnToLoginAction != null) {
                returnToLoginAction.run();
                return new JSONObject().put("accepted", true);
            }
            throw new SecurityException("无法返回登录页面");
        }
        if (delegateSession != null) return delegateSession.invoke(epoch, action, params);
        if (hostClient == null) throw new SecurityException(unavailableReason);
        // Missing identifiers are returned as JSON null so the page can tell an unpaired device
        // from a paired one.
        if ("identity.restore".equals(action)) {
            return new JSONObject()
                    .put("device", deviceId == null ? JSONObject.NULL : deviceId)
                    .put("store", storeId == null ? JSONObject.NULL : storeId);
        }
        if ("identity.pair".equals(action)) {
            String pairingStoreId = params.getString("store"), code = params.getString("code");
            // The store must match the one named in the native host config, and an already known
            // store cannot be replaced by pairing.
            if (!pairingStoreId.equals(hostConfig.optString("store_id"))) throw new SecurityException("网页不能更换原生认可门店");
            if (storeId != null && !storeId.equals(pairingStoreId)) throw new SecurityException("原设备属于另一门店，请核对恢复材料");
            final String pairingIntentId;
            // The intent is recorded and the key pair ensured under the shared file lock. The
            // claim check further down requires the pair_intent, pair_code and store preferences
            // to equal these same values.
            synchronized (BackupSupport.FILE_LOCK) {
                checkEpoch(epoch);
                pairingIntentId = BackupSupport.bindDevice(appContext, hostConfig, pairingStoreId, code);
                deviceKeyManager.ensureKeyPair();
            }
            // The store is set in memory before the host has accepted anything; deviceId stays
            // unchanged until the claim checks pass.
            storeId = pairingStoreId;
            deviceKeyManager.verifyKeyIntegrity();
            JSONObject init = new JSONObject()
                    .put("store_id", storeId)
                    .put("code", code)
                    .put("request_id", pairingIntentId)
                    .put("public_key", deviceKeyManager.encodePublicKey());
            // The challenge request is unsigned and carries the public key; the host's message is
            // then signed with the same key.
            JSONObject challenge = requireSuccessBody(hostClient.postJson("/api/device/pairing-challenge", init.toString(), Collections.emptyMap()));
            checkEpoch(epoch);
            JSONObject proof = new JSONObject()
                    .put("challenge_id", challenge.getString("challenge_id"))
                    .put("signature", deviceKeyManager.sign(challenge.getString("message")));
            // Platform evidence is optional and is sent to a separately pinned origin. It bundles
            // the key's certificate chain, a signature over the same challenge message and whether
            // the key reports secure hardware. The authority verdict is fixed locally as
            // not_verified, and the evidence service's reply body is attached to the proof
            // unchanged.
            if (hostConfig.has("platform_evidence_origin")) {
                SecureHttpClient platformClient = new SecureHttpClient(hostConfig.getString("platform_evidence_origin"), hostConfig.optString("platform_evidence_spki_sha256"));
                String canonicalEvidence = challenge.getString("message");
                deviceKeyManager.verifyKeyIntegrity();
                JSONArray certificates = new JSONArray();
                KeyStore keyStore = deviceKeyManager.keyStore;
                for (Certificate certificate : keyStore.getCertificateChain("jalvalia.identity.device.p256.v1")) certificates.put(Base64.getEncoder().encodeToString(certificate.getEncoded()));
                KeyInfo keyInfo = KeyFactory.getInstance("EC", "AndroidKeyStore").getKeySpec(keyStore.getKey("jalvalia.identity.device.p256.v1", null), KeyInfo.class);
                deviceKeyManager.verifyKeyIntegrity();
                JSONObject evidence = new JSONObject()
                        .put("schema", 1)
                        .put("public_key", deviceKeyManager.encodePublicKey())
                        .put("message", canonicalEvidence)
                        .put("signature", deviceKeyManager.sign(canonicalEvidence))
                        .put("certificate_chain", certificates)
                        .put("local_security_observation", keyInfo.isInsideSecureHardware() ? "hardware-reported" : "software-reported")
                        .put("authority_verdict", "not_verified");
                JSONObject nodeProof = requireSuccessBody(platformClient.postJson(
                        "/api/device/platform-evidence",
                        evidence.toString(), Collections.emptyMap()));
                checkEpoch(epoch);
                proof.put("platform_evidence", nodeProof);
            }
            // The claim carries store id, code, request id and proof, but not the public key,
            // which the host received with the challenge request.
            init.remove("public_key");
            init.put("proof", proof);
            JSONObject claim = requireSuccessBody(hostClient.postJson("/api/device/claim", init.toString(), Collections.emptyMap()));
            deviceKeyManager.verifyKeyIntegrity();
            // The expected id is "device-" followed by the 64 hex digits of SHA-256 over
            // "storeId:publicKey", so the host's id must be bound to both this store and this key.
            String expectedDeviceId = "device-" + toHex(MessageDigest.getInstance("SHA-256").digest((pairingStoreId + ":" + deviceKeyManager.encodePublicKey()).getBytes(StandardCharsets.UTF_8)));
            synchronized (BackupSupport.FILE_LOCK) {
                // Claim checks and the preference write share the file lock, so the stored intent,
                // code and store cannot change between comparison and commit. The claim's version
                // must be at least 1.
                if (!"bound".equals(claim.optString("state")) || !expectedDeviceId.equals(claim.optString("device_id")) || claim.optInt("version", 0) < 1 || !pairingIntentId.equals(devicePrefs.getString("pair_intent", null)) || !code.equals(devicePrefs.getString("pair_code", null)) || !pairingStoreId.equals(devicePrefs.getString("store", null))) throw new SecurityException("主机设备回执与原门店、密钥或请求不一致");
                deviceId = claim.getString("device_id");
                // commit writes synchronously and reports failure, which turns into an exception
                // instead of a silently lost device id.
                if (!devicePrefs.edit().putString("device", deviceId).remove("pair_code").remove("pair_intent").commit()) throw new SecurityException("原设备回执未保存，请用原连接继续核对");
            }
            checkEpoch(epoch);
            return new JSONObject().put("device", deviceId).put("store", storeId);
        }
        if ("identity.call".equals(action)) {
            String path = params.getString("path");
            // matches requires the whole path to fit. For example, "/api/employee/workbench/a/b"
            // is allowed, while "/api/employee/cashier/void" or any path with a query string is
            // rejected.
            if (!path.matches("/api/employee/(people|login|lock|switch|logout|session|camera/decode|avatar/(read|upload|default|reset)|cashier/(current|open|quote|quote/read|drafts/(save|read|list|hold|claim|cancel|result))|workbench/[a-zA-Z0-9_/-]+)")) {
                throw new SecurityException("工作操作不允许");
            }
            // People, login, lock, switch and logout may run without a current employee token;
            // every other allowed path needs one.
            boolean releaseOperation = path.matches("/api/employee/(people|login|lock|switch|logout)");
            if (!releaseOperation && employeeToken == null) throw new SecurityException("请重新选择人员并登录");
            boolean logout = path.matches(".*/(logout|switch|lock)$");
            if (logout || path.endsWith("/login")) synchronized (this) { sessionSequence++; }
            // After resetSession has cleared the live token, logout, switch and lock fall back to
            // the retained previous token so the host session can still be closed.
            String token = logout && employeeToken == null ? previousEmployeeToken : employeeToken;
            JSONObject response = sendSignedRequest(path, params.getJSONObject("body"), epoch, token, false);
            if ("/api/employee/login".equals(path)) {
                synchronized (this) { checkEpoch(epoch); employeeToken = response.getString("token"); }
                // The real token never goes back to the page; the context is refreshed right after
                // login so the guard holds the new operator's capabilities.
                refreshContext(epoch); response.put("token", "native-managed");
            } else if (path.matches(".*/(logout|switch|lock)$")) {
                // Both tokens and the guard owner are cleared only after the host accepted the
                // request; a failed logout leaves them unchanged.
                synchronized (this) {
                    checkEpoch(epoch);
                    employeeToken = null;
                    previousEmployeeToken = null;
                    synchronized (operatorGuard) {
                        operatorGuard.owner = null;
                    }
                }
            }
            return response;
        }
        if ("camera.authorize".equals(action)) {
            refreshContext(epoch);
            // The scale action maps to check_scale_label and every other value to view_products;
            // requireContext throws when the capability is not granted.
            String capability = "scale".equals(params.optString("action")) ? "check_scale_label" : "view_products";
            operatorGuard.requireContext(epoch, capability);
            return new JSONObject().put("allowed", true);
        }
        OperatorContext context;
        // Ledger actions need checkout_sale. If the current context lacks it, the context is
        // fetched from the host once and checked again, and a second failure propagates.
        try {
            context = operatorGuard.requireContext(epoch, "checkout_sale");
        } catch (SecurityException notReady) {
            refreshContext(epoch);
            context = operatorGuard.requireContext(epoch, "checkout_sale");
        }
        if ("ledger.persist".equals(action)) return new JSONObject(ledger.saveSales(operatorGuard, context, params.getString("raw"), false));
        if ("ledger.list".equals(action)) return new JSONObject(ledger.listSales(operatorGuard, context));
        if ("ledger.migrate".equals(action)) {
            JSONArray rows = new JSONArray(params.getString("raw"));
            JSONArray ids = new JSONArray();
            // A batch holds at most 50 rows; each row must have a client_receipt_id, which is sent
            // to the host for mapping.
            if (rows.length() > 50) throw new SecurityException("每次只核对最多50笔原交易");
            for (int index = 0; index < rows.length(); index++) ids.put(rows.getJSONObject(index).getString("client_receipt_id"));
            JSONObject mapping = sendSignedRequest("/api/employee/native/legacy-mapping", new JSONObject().put("transaction_ids", ids), epoch, employeeToken, false);
            // The mapping reply replaces the guard context, and the sales are then saved under the
            // context derived from it.
            verifyHostResponse(mapping); operatorGuard.updateContext(mapping, epoch);
            OperatorContext mappedContext = operatorGuard.requireContext(epoch, "checkout_sale");
            return new JSONObject(ledger.saveSales(operatorGuard, mappedContext, params.getString("raw"), true));
        }
        if (!"ledger.outcome".equals(action)) throw new SecurityException("原生操作不允许");
        // The hash covers payload_raw when a row has it, otherwise the payload object's JSON text.
        // If several rows share the id, the last match decides.
        JSONArray rows = new JSONObject(ledger.listSales(operatorGuard, context)).getJSONArray("transactions");
        String transactionId = params.getString("transaction_id"), hash = null;
        for (int index = 0; index < rows.length(); index++) {
            JSONObject transaction = rows.getJSONObject(index);
            if (transactionId.equals(transaction.optString("client_receipt_id"))) {
                hash = toHex(MessageDigest.getInstance("SHA-256").digest((transaction.has("payload_raw") ? transaction.optString("payload_raw") : transaction.getJSONObject("payload").toString()).getBytes(StandardCharsets.UTF_8)));
            }
        }
        if (hash == null) throw new SecurityException("原交易不存在");
        // abortAfterSend is true, so an acknowledgement the host has already issued is still
        // checked and recorded after the session changes.
        JSONObject outcome = callbackRouter.host.sendSignedRequest("/api/employee/native/outcome", new JSONObject().put("transaction_id", transactionId).put("payload_hash", hash), epoch, employeeToken, true);
        // The receipt must say ACKED and echo the transaction, hash, store, operator, device and
        // host of the context under which the sale was listed.
        if (!"ACKED".equals(outcome.optString("status")) || !transactionId.equals(outcome.optString("transaction_id")) || !hash.equals(outcome.optString("payload_hash")) || !context.physicalStoreId.equals(outcome.optString("physical_store_id")) || !context.operatorId.equals(outcome.optString("operator_id")) || !context.deviceId.equals(outcome.optString("device_id")) || !context.hostId.equals(outcome.optString("host_id"))) throw new SecurityException("主机回执不匹配");
        return new JSONObject(ledger.acknowledgeSale(context, transactionId, hash));
    }

    public final long currentEpoch() {
        // The epoch is the delegate's generation while a delegate session exists, otherwise the
        // operator guard's sessionId.
        if (delegateSession == null) {
            // sessionId is read under the guard's lock, the same lock resetSession holds while
            // incrementing it.
            synchronized (operatorGuard) {
                return operatorGuard.sessionId;
            }
        }
        return delegateSession.generation;
    }

    public final void checkEpoch(long token) {
        // A destroyed bridge fails every epoch check, whatever the token.
        if (destroyed || currentEpoch() != token) {
            throw new SecurityException("页面身份已变化，已提交结果仍保留");
        }
    }

    /**
     * Locks are taken in the order this object, then guard, then delegate session. Bumping
     * sessionId and generation makes any in-flight dispatch with the old epoch fail at its next
     * checkEpoch. Live tokens are kept as previous or retained tokens for a later logout.
     */
    public final synchronized void resetSession() {
        if (employeeToken != null) previousEmployeeToken = employeeToken;
        employeeToken = null;
        synchronized (operatorGuard) {
            operatorGuard.sessionId++;
            operatorGuard.owner = null;
        }
        if (delegateSession != null) {
            DelegateSession session = delegateSession;
            synchronized (session) {
                session.generation++;
                if (session.sessionToken != null) session.retainedToken = session.sessionToken;
                session.sessionToken = null;
                session.sessionInfo = null;
                session.loginRevision = null;
                session.preparedCredential = null;
            }
        }
    }

    /**
     * Without a delegate, a stored employee token counts as ready; with one, both its session
     * token and session info must be present.
     */
    public final synchronized boolean isSessionReady() {
        if (destroyed || storeHomeActive) return false;
        if (delegateSession == null) return employeeToken != null;
        synchronized (delegateSession) {
            return delegateSession.sessionToken != null && delegateSession.sessionInfo != null;
        }
    }

    /**
     * The epoch is captured at entry, and a delegated session routes the print action through its
     * identity.call path instead of signing it here.
     */
    public final JSONObject performLabelAction(String operation, String resourceId, JSONObject commandPayload) throws PackageManager.NameNotFoundException, IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, SignatureException, UnrecoverableKeyException, CertificateException, JSONException {
        long token = currentEpoch(); checkEpoch(token);
        JSONObject body = new JSONObject().put("operation", operation).put("resource_id", resourceId).put("payload", commandPayload);
        if (delegateSession != null) return delegateSession.invoke(token, "identity.call", new JSONObject().put("path", "/api/employee/label-print/action").put("body", body));
        if (employeeToken == null || storeHomeActive) throw new SecurityException("请先登录本店人员账号");
        return sendSignedRequest("/api/employee/label-print/action", body, token, employeeToken, false);
    }

    public final synchronized long getSessionSequence() {
        if (delegateSession == null) return sessionSequence;
        synchronized (delegateSession) { return delegateSession.loginCounter; }
    }

    /**
     * Posts an empty body with the current employee token, and installs the reply only after it
     * matches this bridge's host, store and device.
     */
    public final void refreshContext(long token) throws IOException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, SignatureException, UnrecoverableKeyException, JSONException {
        JSONObject context = sendSignedRequest("/api/employee/native/context", new JSONObject(), token, employeeToken, false);
        verifyHostResponse(context);
        operatorGuard.updateContext(context, token);
    }

    public final synchronized void destroy() {
        if (destroyed) return;
        // The destroyed flag is set first, so checkEpoch fails for any call that races with the
        // reset.
        destroyed = true; resetSession(); page = null; employeeEntry = null;
        // 最后的清理交给单线程执行器，随后不再接受新任务。
        executor.execute(new CleanupRunnable(this, 3));
        executor.shutdown();
    }

    public final void verifyHostResponse(JSONObject response) throws JSONException {
        // A missing host config fails the check; otherwise the reply's host_id, physical_store_id
        // and device_id must equal the configured host and this bridge's store and device.
        if (hostConfig == null || !hostConfig.getString("host_id").equals(response.optString("host_id")) ||
                !storeId.equals(response.optString("physical_store_id")) ||
                !deviceId.equals(response.optString("device_id"))) {
            throw new SecurityException("主机回复与本台原连接不一致");
        }
    }

    public static boolean isTrustedPage(WebView view, String expectedOrigin, boolean employeePage) {
        if (view == null || view.getUrl() == null) return false;
        Uri uri = Uri.parse(view.getUrl());
        if (uri.getUserInfo() != null ||
                !expectedOrigin.equals(uri.getScheme() + "://" + uri.getEncodedAuthority())) return false;
        String path = uri.getEncodedPath();
        // employeePage true accepts only /login or /login.html, and false accepts only /employee
        // or /employee.html.
        return employeePage
                ? "/login".equals(path) || "/login.html".equals(path)
                : "/employee".equals(path) || "/employee.html".equals(path);
    }

    public static String toHex(byte[] bytes) {
        StringBuilder value = new StringBuilder();
        // Formatter treats a negative byte as unsigned, so each byte becomes two lowercase digits,
        // for example 10 as "0a" and -1 as "ff"; Locale.ROOT keeps the digits ASCII.
        for (byte item : bytes) value.append(String.format(Locale.ROOT, "%02x", item));
        return value.toString();
    }

    public static boolean isMultiProfileSupported() {
        // Both the message listener and the multi-profile WebView feature must be reported.
        return app.boundary.FeatureFlags.isFeatureSupported("WEB_MESSAGE_LISTENER") && app.boundary.FeatureFlags.isFeatureSupported("MULTI_PROFILE");
    }

}
