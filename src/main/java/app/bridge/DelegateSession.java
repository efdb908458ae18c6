/*
 * Mediates employee identity work for a page: choosing one account, activating, restoring or
 * resetting it, a one-shot prepared login, and calls to a fixed allow-list of employee API paths.
 * Every request enters through invoke, which dispatches on the operation string. Generic calls
 * pass through sendWithDeviceProof, which relays twice, first to obtain a device challenge and
 * then with a signed proof. relay re-verifies the stored device binding around each send. Shared
 * login state changes only under the instance monitor. Each stage compares the caller's gate with
 * generation so results computed for a stale page are dropped. A login needs a people call first
 * to record login_revision, and the real token never leaves the object.
 */
package app.bridge;

import android.content.Context;
import android.content.pm.PackageManager;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DelegateSession {
    /**
     * identity.call accepts only these paths, and the same set is returned sorted as
     * supported_paths after a successful login. The set is unmodifiable, so callers cannot widen
     * it at run time.
     */
    public static final Set<String> ALLOWED_PATHS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "/api/employee/people", "/api/employee/login", "/api/employee/session",
            "/api/employee/native/context", "/api/employee/lock", "/api/employee/switch",
            "/api/employee/logout", "/api/employee/app/request",
            "/api/employee/team/list", "/api/employee/team/detail", "/api/employee/team/create",
            "/api/employee/team/save", "/api/employee/team/status", "/api/employee/team/feature-permissions",
            "/api/employee/team/password-reset-code", "/api/employee/cashier/current",
            "/api/employee/cashier/open", "/api/employee/cashier/quote",
            "/api/employee/cashier/quote/read", "/api/employee/cashier/drafts/save",
            "/api/employee/cashier/drafts/list", "/api/employee/cashier/drafts/read",
            "/api/employee/cashier/drafts/result", "/api/employee/cashier/drafts/claim",
            "/api/employee/cashier/drafts/hold", "/api/employee/cashier/drafts/cancel",
            "/api/employee/avatar/read", "/api/employee/avatar/upload",
            "/api/employee/avatar/default", "/api/employee/avatar/reset",
            "/api/employee/workbench/requests/result", "/api/employee/workbench/tasks/create",
            "/api/employee/workbench/tasks", "/api/employee/workbench/photos/attach",
            "/api/employee/workbench/photos/read", "/api/employee/workbench/price/change",
            "/api/employee/workbench/price/result", "/api/employee/workbench/price/request",
            "/api/employee/workbench/price/approve", "/api/employee/workbench/price/pending",
            "/api/employee/workbench/price/execute", "/api/employee/workbench/print/templates",
            "/api/employee/workbench/print/create", "/api/employee/workbench/print/mine",
            "/api/employee/workbench/scale/session", "/api/employee/workbench/scale/scan",
            "/api/employee/workbench/scale/detail", "/api/employee/workbench/scale/mine",
            "/api/employee/workbench/product", "/api/employee/workbench/search")));

    public final String mode;
    /**
     * Compared with the gate each caller passes in, and checkGeneration rejects a call once the
     * two differ. Volatile so a change made on another thread is seen at the next check.
     */
    public volatile long generation;
    /**
     * The selected account binding. It is null until identity.account.select installs one, and
     * every operation other than identity.restore and account selection requires it.
     */
    public volatile PrinterBinding session;
    /**
     * Kept only by the Context constructor so the first selection can build the binding, then set
     * to null once the binding is installed.
     */
    public Context context;
    /**
     * Bumped on each login attempt and on each lock, switch or logout call.
     */
    public long loginCounter;
    public String sessionToken;
    public JSONObject sessionInfo;
    /**
     * Holds the token moved out of sessionToken by a lock, switch or logout call. A retried
     * clearing call that finds no live token still sends this one. It is cleared when a clearing
     * call or a login succeeds.
     */
    public String retainedToken;
    /**
     * Set only from a validated /api/employee/people reply, and the /api/employee/login body must
     * echo it unchanged. Activate, restore, reset and the clearing paths set it to null.
     */
    public String loginRevision;
    /**
     * Password for identity.account.preparedLogin. It is read and nulled in one synchronized step,
     * so it is used at most once, and buildIdentity reports only whether it is present.
     */
    public String preparedCredential;

    /**
     * Wraps an existing binding. The mode must be activate or restore, and buildIdentity reports
     * it only while the binding has no stored record.
     */
    public DelegateSession(PrinterBinding backing, String delegateMode) {
        if (!"activate".equals(delegateMode) && !"restore".equals(delegateMode)) {
            throw new SecurityException("员工入口无效");
        }
        session = backing;
        mode = delegateMode;
    }

    /**
     * Starts with no binding and mode activate, keeping the application context so
     * identity.account.select can create the binding later.
     */
    public DelegateSession(Context appContext) {
        context = appContext.getApplicationContext();
        mode = "activate";
    }

    /**
     * The mode must be activate or restore. Account validation is skipped only for an empty
     * account in activate mode, so restore always needs a valid account.
     */
    public static void checkEntry(String selectedAccount, String delegateMode) {
        if (!"activate".equals(delegateMode) && !"restore".equals(delegateMode)) {
            throw new SecurityException("员工入口模式无效");
        }
        if (!("".equals(selectedAccount) && "activate".equals(delegateMode))) {
            PrinterBinding.validateAccount(selectedAccount);
        }
    }

    /**
     * gate is the generation the caller saw, and each branch checks it again after slow steps so a
     * stale page never stores or receives a result. identity.restore and account selection run
     * before the binding check, and every later operation needs a selected binding.
     */
    public final JSONObject invoke(long gate, String operation, JSONObject payload)
            throws PackageManager.NameNotFoundException, IOException, InvalidAlgorithmParameterException,
            InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
            SignatureException, UnrecoverableKeyException, CertificateException, JSONException {
        checkGeneration(gate);
        if (payload == null) throw new SecurityException("员工请求无效");
        if ("identity.restore".equals(operation)) {
            // identity.restore takes no input, and with no session yet buildIdentity returns its
            // placeholder.
            if (payload.length() != 0) throw new SecurityException("入口资料由原生客户端读取");
            JSONObject identity = buildIdentity(session);
            checkGeneration(gate);
            return identity;
        }
        // Selection is serialized on this instance, so two concurrent selections cannot both see
        // session as null and install different bindings.
        if ("identity.account.select".equals(operation)) synchronized (this) {
            checkGeneration(gate);
            if (!BackupSupport.hasExactKeys(payload, "account") || !(payload.opt("account") instanceof String)) {
                throw new SecurityException("仅能选择十位员工账号");
            }
            String selectedAccount = payload.getString("account");
            PrinterBinding.validateAccount(selectedAccount);
            PrinterBinding selected;
            // The identity is computed and the gate checked before the binding is installed, so a
            // stale first selection leaves session null.
            if (session == null) {
                selected = new PrinterBinding(context, selectedAccount);
                JSONObject identity = buildIdentity(selected);
                checkGeneration(gate);
                session = selected;
                context = null;
                return identity;
            }
            // A later selection must name the account already bound, because this branch never
            // replaces an installed binding.
            if (!((String) session.context).equals(selectedAccount)) {
                throw new SecurityException("本页已选择另一员工账号，请重新打开独立入口");
            }
            return buildIdentity(session);
        }
        if (session == null) throw new SecurityException("请先填写并选择十位员工账号");
        // Consumes the prepared credential, logs the binding in locally, then replays the page's
        // normal sequence through recursive invoke calls. The people call comes first because it
        // stores the login_revision that the login body must echo.
        if ("identity.account.preparedLogin".equals(operation)) {
            if (payload.length() != 0) throw new SecurityException("统一登录资料无效");
            String credential;
            synchronized (this) {
                checkGeneration(gate);
                credential = preparedCredential;
                preparedCredential = null;
            }
            if (credential == null) throw new SecurityException("请返回登录页重新输入密码");
            session.login(credential);
            checkGeneration(gate);
            // The recursive calls reuse the same gate and go through the identity.call branch, so
            // the allow-list, token rules and device proof apply to them too.
            JSONObject people = invoke(gate, "identity.call",
                    new JSONObject().put("path", "/api/employee/people").put("body", new JSONObject()));
            // login_account comes from the binding and login_revision from the people reply just
            // returned.
            JSONObject loginResponse = invoke(gate, "identity.call", new JSONObject()
                    .put("path", "/api/employee/login")
                    .put("body", new JSONObject()
                            .put("login_account", (String) session.context)
                            .put("credential", credential)
                            .put("login_revision", people.getString("login_revision"))));
            // The session part is the login reply with its token replaced by native-managed.
            // Device and store ids come from a fresh binding check.
            JSONObject bindingInfo = session.verifyBinding();
            return new JSONObject().put("people", people).put("session", loginResponse)
                    .put("device_id", bindingInfo.getString("device_id"))
                    .put("store_id", bindingInfo.getString("store_id"));
        }
        if ("identity.account.activate".equals(operation) || "identity.account.restore".equals(operation)
                || "identity.account.reset".equals(operation)) {
            // When neither flag is set, the operation is restore.
            boolean activation = operation.endsWith("activate");
            boolean reset = operation.endsWith("reset");
            // Activate and reset need exactly account, code, password and confirmation, while
            // restore needs exactly account and password. In every case the account must equal the
            // selected one.
            if ((activation || reset
                    ? !BackupSupport.hasExactKeys(payload, "account", "code", "password", "confirmation")
                    : !BackupSupport.hasExactKeys(payload, "account", "password"))
                    || !((String) session.context).equals(payload.opt("account"))) {
                throw new SecurityException("员工账号与当前入口不一致");
            }
            // Any current login is dropped before network work starts, so a failure leaves no
            // session token. Only retainedToken can then reach a clearing call.
            synchronized (this) {
                checkGeneration(gate);
                sessionToken = null;
                sessionInfo = null;
                loginRevision = null;
            }
            String credential = BackupSupport.requireNonEmptyString("password", payload);
            JSONObject response;
            if (activation) {
                PrinterBinding current = session;
                String code = BackupSupport.requireNonEmptyString("code", payload);
                String confirmation = BackupSupport.requireNonEmptyString("confirmation", payload);
                // The password check, the file reads and both requests all run under
                // LocalGateway.LOCK, which also guards key.json reads in buildIdentity.
                synchronized (LocalGateway.LOCK) {
                    if (credential == null || !credential.equals(confirmation)) {
                        throw new SecurityException("两次密码不一致");
                    }
                    // loadBinding may return null on a device never activated. Reset below uses
                    // verifyBinding instead and refuses a null result.
                    JSONObject existing = current.loadBinding();
                    JSONObject pending = ((LocalGateway) current.storage).readRecord("pending.json");
                    // An existing binding may only be activated again while an activation is still pending.
                    if (existing != null && (pending == null || !"pending".equals(pending.opt("state"))
                            || !"activate".equals(pending.opt("action")))) {
                        throw new SecurityException("此员工账号已激活，请使用员工登录");
                    }
                    ((LabelPrinter) current.adapter).ensureKeyCreated();
                    // verify-activate is sent first, with its own request id. The pending record
                    // is written only after it returns, and activate reuses the pending request_id
                    // so completeActivation can pair them.
                    current.sendEmployeeRequest("verify-activate", new JSONObject()
                            .put("account", (String) current.context).put("code", code)
                            .put("password", credential).put("confirmation", confirmation)
                            .put("public_key", ((LabelPrinter) current.adapter).verifyStoredKey())
                            .put("request_id", PrinterBinding.newRequestId()));
                    // The same validated hardware object is saved in the pending record and sent
                    // in the activate request.
                    JSONObject hardware = BackupSupport.validateDeviceProof(((WebRequestHandler) current.executor).buildDeviceIdentity());
                    JSONObject pendingRequest = current.savePending(1L, "activate", hardware);
                    response = current.completeActivation(current.sendEmployeeRequest("activate", new JSONObject()
                            .put("account", (String) current.context).put("code", code)
                            .put("password", credential).put("confirmation", confirmation)
                            .put("hardware", hardware)
                            .put("public_key", ((LabelPrinter) current.adapter).verifyStoredKey())
                            .put("request_id", pendingRequest.getString("request_id"))), pendingRequest);
                }
            } else if (reset) {
                PrinterBinding current = session;
                String code = BackupSupport.requireNonEmptyString("code", payload);
                String confirmation = BackupSupport.requireNonEmptyString("confirmation", payload);
                synchronized (LocalGateway.LOCK) {
                    if (credential == null || !credential.equals(confirmation)) {
                        throw new SecurityException("两次密码不一致");
                    }
                    // Reset is allowed only where a verified binding exists, and its fields are
                    // compared with the receipt below.
                    JSONObject existing = current.verifyBinding();
                    if (existing == null) {
                        throw new SecurityException("只能在员工原设备上重置密码");
                    }
                    JSONObject hardware = BackupSupport.validateDeviceProof(((WebRequestHandler) current.executor).buildDeviceIdentity());
                    response = current.sendEmployeeRequest("reset", new JSONObject()
                            .put("account", (String) current.context).put("code", code)
                            .put("password", credential).put("confirmation", confirmation)
                            .put("hardware", hardware)
                            .put("public_key", ((LabelPrinter) current.adapter).verifyStoredKey())
                            .put("request_id", PrinterBinding.newRequestId()));
                    PrinterBinding.checkBindingFields(response);
                    // The reset receipt must describe the same installation as the stored binding.
                    for (String key : new String[] {"account", "activation_id", "device_id", "license_id",
                            "store_id", "operator_id", "generation"}) {
                        // Values are compared through String.valueOf, so a number and its string
                        // form count as equal. For example, generation 3 and "3" both become "3".
                        if (!String.valueOf(existing.get(key)).equals(String.valueOf(response.get(key)))) {
                            throw new SecurityException("员工密码重置回执不一致");
                        }
                    }
                }
            } else response = session.login(credential);
            // All three operations end with a gate check and a binding verification. The restore
            // response comes straight from session.login.
            checkGeneration(gate);
            session.verifyBinding();
            return response;
        }
        // Any other request must be identity.call with exactly a string path and an object body.
        if (!"identity.call".equals(operation) || !BackupSupport.hasExactKeys(payload, "path", "body")
                || !(payload.opt("path") instanceof String) || !(payload.opt("body") instanceof JSONObject)) {
            throw new SecurityException("此员工入口尚未接通该操作");
        }
        String path = payload.getString("path");
        JSONObject body = payload.getJSONObject("body");
        if (!ALLOWED_PATHS.contains(path)) throw new SecurityException("此员工入口尚未接通该工作操作");
        String token;
        // These three paths end the login. They may run without a live token and move any token
        // into retainedToken.
        boolean clearsToken = path.equals("/api/employee/lock")
                || path.equals("/api/employee/switch") || path.equals("/api/employee/logout");
        synchronized (this) {
            checkGeneration(gate);
            // A login attempt drops the current session first. Its body must carry the selected
            // account, a String credential and the revision from the last people call. Before any
            // people call loginRevision is null, so the attempt is refused.
            if (path.equals("/api/employee/login")) {
                loginCounter += 1;
                sessionToken = null;
                sessionInfo = null;
                if (!BackupSupport.hasExactKeys(body, "login_account", "credential", "login_revision")
                        || !((String) session.context).equals(body.opt("login_account"))
                        || loginRevision == null
                        || !loginRevision.equals(body.opt("login_revision"))
                        || !(body.opt("credential") instanceof String)) {
                    throw new SecurityException("请重新核对当前员工账号");
                }
            } else if (!path.equals("/api/employee/people") && !clearsToken && sessionToken == null) {
                throw new SecurityException("请先登录员工账号");
            }
            token = sessionToken;
            // token is null for login, because it was just cleared, and for people when nobody is
            // logged in. For example, a logout retried after a failed relay finds sessionToken
            // null and sends retainedToken.
            if (token == null && clearsToken) token = retainedToken;
            // State is cleared before the request is sent, so the page is logged out locally even
            // if the relay fails.
            if (clearsToken) {
                loginCounter += 1;
                retainedToken = token;
                sessionToken = null;
                sessionInfo = null;
                loginRevision = null;
            }
        }
        // The relay runs outside the lock. Later writes to shared state happen only under the lock
        // after a fresh gate check.
        JSONObject response = sendWithDeviceProof(gate, path, token, body);
        JSONObject bindingInfo = session.verifyBinding();
        if (path.equals("/api/employee/people")) {
            String revision = BackupSupport.requireNonEmptyString("login_revision", response);
            // The revision must be exactly 64 lowercase hex characters, the length of a SHA-256
            // hex digest.
            if (!revision.matches("[a-f0-9]{64}")) throw new SecurityException("员工人员状态无效");
            JSONArray people = response.getJSONArray("people");
            JSONArray matched = new JSONArray();
            // Only the entry whose id is the bound operator and whose login_account is the
            // selected account is passed back. Other people in the reply are dropped.
            for (int i = 0; i < people.length(); i++) {
                JSONObject item = people.getJSONObject(i);
                if (bindingInfo.getString("operator_id").equals(item.opt("id"))
                        && ((String) session.context).equals(item.opt("login_account"))) matched.put(item);
            }
            // Zero matches and duplicate matches both fail.
            if (matched.length() != 1) throw new SecurityException("员工人员归属不一致");
            // The revision is stored only after the match succeeds and the gate is still current.
            synchronized (this) { checkGeneration(gate); loginRevision = revision; }
            return new JSONObject().put("store_name", response.get("store_name"))
                    .put("role_labels", response.get("role_labels")).put("people", matched)
                    .put("login_revision", revision);
        }
        // The login receipt must name the bound operator and store before its token is used.
        if (path.equals("/api/employee/login")) {
            if (!bindingInfo.getString("operator_id").equals(response.opt("operator_id"))
                    || !bindingInfo.getString("store_id").equals(response.opt("physical_store_id"))) {
                throw new SecurityException("员工登录回执不一致");
            }
            String receivedToken = BackupSupport.requireNonEmptyString("token", response);
            // The new token is sent once to native/context and must pass validateSession before it
            // is stored. A token whose context fails is never kept.
            JSONObject nativeContext = sendWithDeviceProof(gate,
                    "/api/employee/native/context", receivedToken, new JSONObject());
            validateSession(nativeContext, bindingInfo);
            synchronized (this) {
                checkGeneration(gate);
                sessionToken = receivedToken;
                sessionInfo = nativeContext;
                retainedToken = null;
            }
            JSONArray permissions = nativeContext.getJSONArray("permissions");
            boolean workbenchEnabled = false;
            // workbenchEnabled is true only when permissions contain view_products, the login
            // reply's workbench_enabled is the boolean true, and product_access.view is true. For
            // example, workbench_enabled given as the string "true" yields false.
            for (int i = 0; i < permissions.length(); i++) {
                if ("view_products".equals(permissions.getString(i))) workbenchEnabled = Boolean.TRUE.equals(
                        response.opt("workbench_enabled")) && nativeContext.getJSONObject("product_access")
                        .getBoolean("view");
            }
            ArrayList<String> supportedPaths = new ArrayList<>(ALLOWED_PATHS);
            Collections.sort(supportedPaths);
            // The real token stays in sessionToken and the page receives native-managed instead.
            // session_only is always the inverse of workbenchEnabled.
            return new JSONObject()
                    .put("token", "native-managed")
                    .put("operator_id", bindingInfo.getString("operator_id"))
                    .put("physical_store_id", bindingInfo.getString("store_id"))
                    .put("permissions", permissions)
                    .put("feature_permissions", nativeContext.getJSONArray("feature_permissions"))
                    .put("product_access", nativeContext.getJSONObject("product_access"))
                    .put("module_visibility", nativeContext.getJSONObject("module_visibility"))
                    .put("access_channel", nativeContext.getString("access_channel"))
                    .put("workbench_enabled", workbenchEnabled)
                    .put("session_only", !workbenchEnabled)
                    .put("supported_paths", new JSONArray(supportedPaths));
        }
        // A direct native/context call gets the same validation as the login step.
        if (path.equals("/api/employee/native/context")) validateSession(response, bindingInfo);
        // Reached only after the clearing call got a 200 reply, so the retained token is dropped
        // only on success.
        if (clearsToken) synchronized (this) {
            checkGeneration(gate);
            retainedToken = null;
        }
        return response;
    }

    // The first relay must be answered with a device challenge; the signed challenge is then sent again.
    public final JSONObject sendWithDeviceProof(
            long gate, String path, String token, JSONObject body)
            throws PackageManager.NameNotFoundException, IOException, InvalidKeyException, KeyStoreException,
            NoSuchAlgorithmException, SignatureException, UnrecoverableKeyException, CertificateException,
            JSONException {
        // A null binding means the account is not activated or restored, and no request is sent.
        JSONObject binding = session.verifyBinding();
        if (binding == null) throw new SecurityException("请先激活或恢复员工账号");
        // The body is rebuilt from its canonical JSON, so the relayed body and the hash in the
        // expected challenge context come from the same form.
        JSONObject normalizedBody = new JSONObject(BackupSupport.toCanonicalJson(body));
        JSONObject headers = new JSONObject()
                .put("x-identity-device", binding.getString("device_id"))
                .put("x-identity-store", binding.getString("store_id"))
                .put("x-request-id", PrinterBinding.newRequestId());
        if (token != null) headers.put("x-operator-token", token);
        // Both relays reuse this headers object. The second therefore carries the same
        // x-request-id the challenge must name, plus x-device-proof.
        JSONObject first = relay(path, normalizedBody, headers, binding, gate);
        JSONObject firstBody = first.getJSONObject("body");
        // Any first reply other than 401 with code SIGNATURE_REQUIRED is refused, including an
        // immediate 200. No call succeeds without a signature.
        if (first.getInt("status") != 401 || !"SIGNATURE_REQUIRED".equals(firstBody.opt("code"))) {
            throw new SecurityException("员工主机未提供有效设备挑战");
        }
        JSONObject challenge = firstBody.getJSONObject("challenge");
        String id = BackupSupport.requireNonEmptyString("challenge_id", challenge);
        String message = BackupSupport.requireNonEmptyString("message", challenge);
        // The message string is parsed for checking and later signed verbatim, so the content
        // checked is the content signed.
        JSONObject signedChallenge = BackupSupport.parseEmployeeJson(message);
        // The challenge must name this installation, this request id and this exact call: POST,
        // this path, and the SHA-256 hex of the canonical body. Comparing canonical forms makes
        // key order irrelevant.
        JSONObject expectedContext = new JSONObject().put("method", "POST").put("path", path)
                .put("body_hash", BackupSupport.sha256Hex(BackupSupport.toCanonicalJson(normalizedBody)));
        if (BackupSupport.requireVersion("schema", signedChallenge) != 1
                || !"device_challenge".equals(signedChallenge.opt("kind"))
                || !id.equals(signedChallenge.opt("challenge_id"))
                || !binding.getString("store_id").equals(signedChallenge.opt("store_id"))
                || !binding.getString("device_id").equals(signedChallenge.opt("device_id"))
                || !binding.getString("public_key").equals(signedChallenge.opt("public_key"))
                || !headers.getString("x-request-id").equals(signedChallenge.opt("request_id"))
                || !BackupSupport.toCanonicalJson(expectedContext)
                .equals(BackupSupport.toCanonicalJson(signedChallenge.opt("request_context")))) {
            throw new SecurityException("员工主机挑战范围不一致");
        }
        // Checked again before signing, so a stale page never produces a proof.
        checkGeneration(gate);
        JSONObject proof = new JSONObject()
                .put("challenge_id", id)
                .put("signature", ((LabelPrinter) session.adapter).signData(message));
        headers.put("x-device-proof", BackupSupport.toCanonicalJson(proof));
        // Anything but 200 on the signed retry fails, and callers validate the returned body for
        // their own path.
        JSONObject second = relay(path, normalizedBody, headers, binding, gate);
        if (second.getInt("status") != 200) {
            throw new SecurityException("员工主机未准许此操作，请重新核对");
        }
        return second.getJSONObject("body");
    }

    /**
     * Sends one request through the binding's relay endpoint with the account, public key and
     * binding generation attached. The binding is compared in canonical JSON with a fresh
     * verifyBinding before and after the send. A binding that changes during the round trip fails
     * the call even though the request already went out.
     */
    public final JSONObject relay(
            String path, JSONObject body, JSONObject headers, JSONObject binding, long gate)
            throws PackageManager.NameNotFoundException, IOException, InvalidKeyException, KeyStoreException,
            NoSuchAlgorithmException, SignatureException, UnrecoverableKeyException, CertificateException,
            JSONException {
        checkGeneration(gate);
        if (!BackupSupport.toCanonicalJson(binding).equals(BackupSupport.toCanonicalJson(session.verifyBinding()))) {
            throw new SecurityException("员工安装已变化");
        }
        JSONObject relayed = session.sendEmployeeRequest("relay", new JSONObject()
                .put("account", (String) session.context)
                .put("public_key", binding.getString("public_key"))
                .put("generation", binding.getLong("generation"))
                .put("request_id", headers.getString("x-request-id"))
                .put("path", path).put("request_body", body).put("headers", headers));
        checkGeneration(gate);
        if (!BackupSupport.toCanonicalJson(binding).equals(BackupSupport.toCanonicalJson(session.verifyBinding()))) {
            throw new SecurityException("员工安装已变化");
        }
        // status is read with requireVersion and must lie in 100..599, and the body must be an
        // object. The status itself is judged by the caller.
        long status = BackupSupport.requireVersion("status", relayed);
        if (status < 100 || status > 599 || !(relayed.opt("body") instanceof JSONObject)) {
            throw new SecurityException("员工主机回复无效");
        }
        return relayed;
    }

    /**
     * Callers repeat this after each blocking step because generation can change while they wait.
     */
    public final void checkGeneration(long gate) {
        if (gate != generation) throw new SecurityException("页面已变化，原请求结果仍保留，请重新核对");
    }

    /**
     * Checks a native/context reply against the binding. Any failure inside, including a missing
     * key, a wrong JSON type or an unparsable time, is rethrown as one SecurityException with the
     * cause attached.
     */
    public static void validateSession(JSONObject response, JSONObject binding) {
        try {
            if (BackupSupport.requireVersion("schema", response) != 1
                    || !binding.getString("store_id").equals(response.opt("physical_store_id"))
                    || !binding.getString("operator_id").equals(response.opt("operator_id"))
                    || !binding.getString("device_id").equals(response.opt("device_id"))) {
                throw new SecurityException();
            }
            BackupSupport.requireNonEmptyString("resource_id", response);
            BackupSupport.requireNonEmptyString("host_id", response);
            BackupSupport.requireNonEmptyString("host_generation", response);
            BackupSupport.requireVersion("permission_version", response);
            BackupSupport.requireVersion("credential_version", response);
            BackupSupport.requireVersion("permit_version", response);
            JSONArray permissions = response.getJSONArray("permissions");
            // Every entry of permissions and feature_permissions must be a string. An empty array
            // passes.
            for (int i = 0; i < permissions.length(); i++) if (!(permissions.get(i) instanceof String)) throw new SecurityException();
            JSONArray features = response.getJSONArray("feature_permissions");
            for (int i = 0; i < features.length(); i++) if (!(features.get(i) instanceof String)) throw new SecurityException();
            JSONObject access = response.getJSONObject("product_access");
            JSONObject modules = response.getJSONObject("module_visibility");
            if (!(access.opt("view") instanceof Boolean)
                    || !(access.opt("modify") instanceof Boolean)) throw new SecurityException();
            // All nine module flags must be present as booleans, and extra keys are ignored.
            for (String key : new String[] {"products", "cashier", "purchase_analysis",
                    "sales_management", "product_risk", "exchange_rate", "calendar",
                    "team", "tools"}) {
                if (!(modules.opt(key) instanceof Boolean)) throw new SecurityException();
            }
            // expires_at must parse as an ISO-8601 time with an offset and be strictly later than
            // now. A session expiring at this exact millisecond is rejected.
            if (OffsetDateTime.parse(BackupSupport.requireNonEmptyString("expires_at", response)).toInstant().toEpochMilli()
                    <= System.currentTimeMillis()) {
                throw new SecurityException();
            }
        } catch (Exception error) {
            throw new SecurityException("员工主机会话范围不一致", error);
        }
    }

    /**
     * With no binding the result is a fixed placeholder in activate mode. Otherwise device and
     * store come from the stored binding and are hidden when key.json is missing. account_mode is
     * restore whenever a binding record exists.
     */
    public final JSONObject buildIdentity(PrinterBinding active) throws IOException, KeyStoreException,
            NoSuchAlgorithmException, CertificateException, JSONException {
        // The placeholder carries no prepared_login field.
        if (active == null) {
            return new JSONObject().put("device", JSONObject.NULL).put("store", JSONObject.NULL)
                    .put("account", "").put("account_mode", "activate")
                    .put("central_account", true).put("session_only", true);
        }
        JSONObject binding = active.loadBinding();
        LabelPrinter keys = (LabelPrinter) active.adapter;
        boolean lost;
        synchronized (LocalGateway.LOCK) {
            lost = ((LocalGateway) keys.worker).readRecord("key.json") == null;
        }
        // When the key file exists, its public key must match the binding's. A binding without a
        // key file is not checked but is hidden below.
        if (!lost) {
            String key = ((LabelPrinter) active.adapter).verifyStoredKey();
            if (binding != null && !key.equals(binding.opt("public_key"))) throw new SecurityException("员工安装材料不一致");
        }
        // For example, with a binding present but key.json missing, device and store are null
        // while account_mode still reads restore.
        JSONObject visible = lost ? null : binding;
        return new JSONObject()
                .put("device", visible == null ? JSONObject.NULL : visible.getString("device_id"))
                .put("store", visible == null ? JSONObject.NULL : visible.getString("store_id"))
                .put("account", (String) active.context)
                .put("account_mode", binding == null ? mode : "restore")
                .put("central_account", true)
                .put("session_only", true)
                .put("prepared_login", preparedCredential != null);
    }
}
