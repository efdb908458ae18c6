/*
 * Serves two roles, chosen by constructor: an account mode that keeps a signed employee device
 * binding and sends challenge-signed requests to the employee-central service, and a Bluetooth
 * mode that scans, filters and connects label printers. The four Object fields hold different
 * types in each mode, and each method casts them to the types its mode sets, so a method of the
 * other mode fails with ClassCastException. In account mode, login verifies the password,
 * discovers the server generation, records a pending request, sends the login and hands the reply
 * to completeActivation, which writes binding.json and marks pending.json completed. In Bluetooth
 * mode, startScan and the lookup helpers fill a registry through toDeviceInfo, and connect
 * resolves entries from that registry, adopting the built-in printer stream prepared by
 * prepareStandby when the ids match.
 */
package app.bridge;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

/** Employee account binding and activation, and Bluetooth printer discovery and connection. */
public final class PrinterBinding {
    /**
     * Account mode holds the validated ten-digit account String, and Bluetooth mode holds the
     * application Context.
     */
    public final Object context;
    /**
     * Account mode holds a LocalGateway that reads and writes binding.json and pending.json.
     * Bluetooth mode holds a ConcurrentHashMap from hashed device id to BluetoothDevice, which
     * startScan clears.
     */
    public final Object storage;
    /**
     * Holds an EmployeeCentralClient in account mode. In Bluetooth mode it is null or the current
     * GuardedConnectListener standby candidate, and it is read and cleared under the instance lock.
     */
    public Object standby;
    /**
     * Account mode holds the LabelPrinter that owns the signing key. Bluetooth mode holds the
     * BluetoothAdapter, or null when no BluetoothManager exists, a case checkAdapter reports as an
     * error.
     */
    public final Object adapter;
    /**
     * Account mode holds the WebRequestHandler that builds the device identity. Bluetooth mode
     * holds a cached thread pool shared by classic connections and readiness checks.
     */
    public final Object executor;

    public PrinterBinding(Context appContext, String account) {
        // Validation comes first, so a bad account throws SecurityException before any gateway,
        // key helper or client is created.
        validateAccount(account);
        this.context = account;
        this.storage = new LocalGateway(appContext, account);
        this.adapter = new LabelPrinter(
                appContext, account, new KeystoreHelper());
        this.executor = new WebRequestHandler(
                appContext, 0);
        this.standby = new EmployeeCentralClient();
    }

    public PrinterBinding(Activity activity) {
        this.storage = new ConcurrentHashMap<>();
        this.executor = Executors.newCachedThreadPool();
        // The application Context is kept instead of the Activity. In this mode standby starts
        // null.
        this.context = activity.getApplicationContext();
        BluetoothManager manager = (BluetoothManager)
                ((Context) context).getSystemService(Context.BLUETOOTH_SERVICE);
        this.adapter = manager == null ? null : manager.getAdapter();
    }

    /**
     * Detects the Sunmi V3 family only when both manufacturer and model match.
     */
    public static boolean isSunmiV3() {
        String manufacturer = Build.MANUFACTURER == null
                ? "" : Build.MANUFACTURER.trim();
        String model = Build.MODEL == null
                ? "" : Build.MODEL.trim().toUpperCase(Locale.ROOT);
        // The model must be "V3" alone or "V3" followed by a space, underscore or hyphen. "V3" and
        // "V3 MIX" match, while "V30" does not. The manufacturer is compared case-insensitively
        // after trimming, and a null value counts as empty.
        return "SUNMI".equalsIgnoreCase(manufacturer) && model.matches("V3(?:$|[ _-].*)");
    }

    /**
     * Decides in a fixed order: reject audio/video class, reject accessory names, accept the exact
     * name INNERPRINTER, accept an imaging class with the printer bit, and otherwise accept only
     * on printer name tokens. The name is trimmed and uppercased in the root locale, and a null
     * name becomes empty, so it can then pass only by class. Word boundaries matter: "LABEL
     * PRINTER 2" passes through \bPRINTER\b, but "PRINTERS" does not.
     */
    public static boolean isPrinterDevice(
            String name, BluetoothClass bluetoothClass) {
        String uppercase = name == null ? "" : name.trim().toUpperCase(Locale.ROOT);
        // Audio/video class devices and common personal accessories are
        // rejected before the printer class and name matching.
        if (bluetoothClass != null
                && bluetoothClass.getMajorDeviceClass()
                        == BluetoothClass.Device.Major.AUDIO_VIDEO) {
            return false;
        }
        // This check runs before the INNERPRINTER and imaging-class tests, so an imaging-class
        // device whose name contains HEADSET is still rejected.
        boolean rejectedAccessory = uppercase.matches(
                ".*(?:SPEAKER|HEADPHONE|HEADSET|EARBUD|FREEBUD|FREECLIP|"
                        + "\\bBUDS\\b|AIRPODS|\\bFORD\\b).*")
                || uppercase.equals("SYNC");
        if (rejectedAccessory) return false;
        if (uppercase.equals("INNERPRINTER")) return true;
        // 0x80 is the printer bit of the imaging minor class
        if (bluetoothClass != null
                && bluetoothClass.getMajorDeviceClass()
                        == BluetoothClass.Device.Major.IMAGING
                && (bluetoothClass.getDeviceClass()
                        & 0x80) != 0) {
            return true;
        }
        // Last resort is the name alone. A device with no class information and a generic name
        // such as "UNKNOWN" returns false.
        return uppercase.matches(
                ".*(?:\\bHM[-_ ]?A\\d{3}|"
                        + "\\bHPRT\\b|\\bHANIN\\b|\\bZEBRA\\b|"
                        + "\\bGPRINTER\\b|\\bXPRINTER\\b|\\bIDPRT\\b|"
                        + "\\bD35BT\\b|\\bPRINTER\\b|\\bCPCL\\b|\\bTSPL\\b|"
                        + "打印机|标签机).*");
    }

    public static void validateAccount(String account) {
        // The whole string must be exactly ten ASCII digits. Null, nine digits, eleven digits or
        // any letter all throw SecurityException.
        if (account == null || !account.matches("[0-9]{10}")) {
            throw new SecurityException("请输入十位员工登录账号");
        }
    }

    public static String newRequestId() {
        // The result is 32 lowercase hex characters, the exact form savePending later requires of
        // a stored request_id.
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * Returns the body only when status is 200 and body is a JSON object. Every other reply throws
     * SecurityException, with a message chosen from body.code, or for password errors from
     * body.detail, and otherwise a generic retry message.
     */
    public static JSONObject unwrapResponse(JSONObject response)
            throws JSONException {
        if (BackupSupport.requireVersion("status", response) == 200 &&
                response.opt("body") instanceof JSONObject) {
            return response.getJSONObject("body");
        }
        String message = "员工请求未完成，请核对授权状态或稍后重试";
        JSONObject body = response.optJSONObject("body");
        if (body != null) {
            if ("EMPLOYEE_LICENSE_NOT_CONFIGURED".equals(body.opt("code"))) {
                message = "员工许可后台尚未配置，请联系店主处理。";
            } else if ("EMPLOYEE_QUOTA_UNAVAILABLE".equals(body.opt("code"))) {
                message = "本店此岗位暂无可用名额，请由店主在开发者后台配置后重试。";
            } else if ("EMPLOYEE_PASSWORD_INVALID".equals(
                    body.opt("code"))) {
                Object detail = body.opt("detail");
                // A server detail is shown only when it equals one of these four fixed texts. Any
                // other detail is replaced by the fixed summary, so unlisted server text does not
                // reach the user from this branch.
                if (Arrays.asList("密码必须为 8–64 个字符",
                        "密码过于常见，请更换不容易猜到的密码",
                        "密码不能包含用户名",
                        "密码变化太少，请使用更难猜的密码").contains(detail)) {
                    // The cast cannot fail here, because contains matched detail against a list of
                    // Strings.
                    message = (String) detail;
                } else {
                    message = "密码不符合安全要求：请使用8至64位字符，避免"
                            + "常见密码或包含账号，并至少使用4种不同字符。";
                }
            } else if ("EMPLOYEE_GENERATION_STALE".equals(
                    body.opt("code"))) {
                message = "安装版本已变化，请重新登录。";
            } else if ("两次密码不一致".equals(body.opt("detail"))) {
                message = "两次密码不一致";
            }
        }
        throw new SecurityException(message);
    }

    /**
     * Requires a generation and five non-empty id strings, then ties device_id to activation_id.
     * An activation_id of "abc" must come with a device_id of "employee-abc", or a
     * SecurityException is thrown.
     */
    public static void checkBindingFields(JSONObject value)
            throws JSONException {
        BackupSupport.requireVersion(
                "generation", value);
        for (String field : new String[] {
                "activation_id", "device_id", "license_id",
                "store_id", "operator_id"}) {
            BackupSupport.requireNonEmptyString(field, value);
        }
        String activationId = value.getString("activation_id");
        if (!("employee-" + activationId).equals(
                value.opt("device_id"))) {
            throw new SecurityException("员工安装回执不一致");
        }
    }

    /**
     * Maps a registry id back to the hardware address. An id that is absent, for example after
     * startScan cleared the registry, throws SecurityException asking for a new search.
     */
    public String getAddress(String deviceId) {
        BluetoothDevice device = ((ConcurrentHashMap<String, BluetoothDevice>) storage)
                .get(deviceId);
        if (device == null) {
            throw new SecurityException("请重新搜索并连接蓝牙打印机");
        }
        return device.getAddress();
    }

    public JSONObject verifyBinding()
            throws PackageManager.NameNotFoundException, IOException,
            KeyStoreException, NoSuchAlgorithmException,
            CertificateException, JSONException {
        // Returns null when no binding is stored. Otherwise the stored key must equal the current
        // keystore key and the stored hardware must equal a freshly built and validated identity,
        // both compared as canonical JSON strings.
        JSONObject binding = loadBinding();
        if (binding != null) {
            if (!((LabelPrinter) adapter).verifyStoredKey()
                    .equals(binding.opt("public_key"))) {
                throw new SecurityException("员工安装密钥不一致");
            }
            JSONObject current = ((WebRequestHandler) executor)
                    .buildDeviceIdentity();
            if (!BackupSupport.toCanonicalJson(
                    binding.getJSONObject("hardware")).equals(
                    BackupSupport.toCanonicalJson(
                            BackupSupport.validateDeviceProof(current)))) {
                throw new SecurityException(
                        "本机标识与原员工安装不一致，请保留原资料");
            }
        }
        return binding;
    }

    public JSONObject loadBinding()
            throws IOException, JSONException {
        JSONObject binding = ((LocalGateway) storage).readRecord("binding.json");
        // A missing file means no binding yet, and callers such as login and completeActivation
        // treat null as first activation.
        if (binding == null) return null;
        // The key set must match exactly, so one extra or missing key rejects the file. The schema
        // must be 1 and the account must be this instance's, all checked before the field and key
        // validation below.
        if (!BackupSupport.hasExactKeys(binding, "schema",
                "public_key", "account", "generation", "activation_id",
                "device_id", "license_id", "store_id", "operator_id",
                "hardware")
                || BackupSupport.requireVersion(
                        "schema", binding) != 1
                || !((String) context).equals(binding.opt("account"))) {
            throw new SecurityException(
                    "员工安装材料不一致，请核对原账号");
        }
        checkBindingFields(binding);
        LabelPrinter.validateEncodedKey(
                BackupSupport.requireNonEmptyString("public_key", binding));
        BackupSupport.validateDeviceProof(binding.optJSONObject("hardware"));
        return binding;
    }

    /**
     * Resolves the entry's address field in the registry, then either adopts the standby stream or
     * opens a new BLE or classic connection. An id not found in the registry throws
     * IllegalArgumentException before the standby is touched.
     */
    public ConnectionCloser connect(
            DeviceEntry info, ConnectionWatchdog listener)
            throws IOException {
        checkAdapter(false);
        BluetoothDevice device = ((ConcurrentHashMap<String, BluetoothDevice>) storage)
                .get(info.address);
        if (device == null) throw new IllegalArgumentException("请重新搜索设备");
        String deviceId = info.address;
        BluetoothPrinter reusedStream = null;
        // The candidate is always removed from standby under the instance lock, so each standby is
        // used by at most one connect. The lock order is this instance first, then the candidate.
        synchronized (this) {
            GuardedConnectListener candidate =
                    (GuardedConnectListener) standby;
            if (candidate != null) {
                standby = null;
                synchronized (candidate) {
                    // Adoption needs the candidate's label to equal the requested id and the
                    // candidate to still be active. Any other candidate is cancelled below.
                    if (candidate.label.equals(deviceId) && candidate.isActive()) {
                        // Future events go to the caller's listener, and the candidate's stream is
                        // nulled so the candidate no longer holds the stream it hands over.
                        candidate.fallback = listener;
                        reusedStream = candidate.stream;
                        candidate.stream = null;
                    }
                }
                if (reusedStream == null) candidate.cancel();
            }
        }
        // An adopted stream gets a ReadinessCheckTask for the new listener. If the pool rejects
        // the task, the stream is closed before rethrowing, so no open stream is returned without
        // a check.
        if (reusedStream != null) {
            try {
                ((ExecutorService) executor).execute(
                        new ReadinessCheckTask(listener, 0));
            } catch (RejectedExecutionException e) {
                reusedStream.close();
                throw e;
            }
            Log.i("JalvaliaPrinterTiming", "builtin standby adopted");
            return reusedStream;
        }
        // Classic discovery is stopped before a new connection is opened, which Android recommends
        // because discovery slows connection setup.
        cancelDiscovery();
        // The type string "ble" selects BleConnection, and any other string selects a classic
        // BluetoothPrinter on the shared pool.
        return info.type.equals("ble")
                ? new BleConnection(
                        (Context) context, device, listener)
                : new BluetoothPrinter(
                        (Context) context, device,
                        (ExecutorService) executor, listener);
    }

    /**
     * Stops a classic discovery. From API 31 cancelDiscovery needs BLUETOOTH_SCAN, so the call is
     * skipped without that grant.
     */
    public void cancelDiscovery() {
        if (Build.VERSION.SDK_INT < 31 || ((Context) context).checkSelfPermission("android.permission.BLUETOOTH_SCAN")
                == PackageManager.PERMISSION_GRANTED) {
            ((BluetoothAdapter) adapter).cancelDiscovery();
        }
    }

    /**
     * Clears and cancels the standby only when it is still the same candidate. A later connect
     * then finds no standby and opens a fresh connection.
     */
    public void cancelStandby() {
        synchronized (this) {
            GuardedConnectListener candidate =
                    (GuardedConnectListener) standby;
            if (candidate != null) {
                synchronized (this) {
                    if (standby == candidate) {
                        standby = null;
                        candidate.cancel();
                    }
                }
            }
        }
    }

    /**
     * Returns the pending request to send, either resumed from pending.json or newly written. A
     * stored record in any state other than pending must be a bare completed or rejected marker,
     * which counts as absent, and any other record throws SecurityException while leaving the file
     * untouched.
     */
    public JSONObject savePending(
            long generation, String action, JSONObject hardware)
            throws IOException, KeyStoreException,
            NoSuchAlgorithmException, CertificateException,
            JSONException {
        LocalGateway store = (LocalGateway) storage;
        JSONObject pending = store.readRecord("pending.json");
        LabelPrinter keyManager = (LabelPrinter) adapter;
        String expectedAccount = (String) context;
        if (pending != null) {
            if (!"pending".equals(pending.opt("state"))) {
                // These bare markers are the records that completeActivation and login's rejection
                // path write.
                if (BackupSupport.hasExactKeys(pending, "state")
                        && Arrays.asList("completed", "rejected")
                                .contains(pending.optString("state"))) {
                    pending = null;
                } else {
                    throw new SecurityException("员工请求材料无效，原材料已保留");
                }
            }
            else if (!BackupSupport.hasExactKeys(pending, "state",
                    "account", "action", "public_key", "generation",
                    "request_id", "hardware")
                    || !expectedAccount.equals(pending.opt("account"))
                    || !Arrays.asList("activate", "login").contains(pending.optString("action"))
                    || BackupSupport.requireVersion("generation", pending) < 1
                    || ("activate".equals(pending.opt("action"))
                            && pending.getLong("generation") != 1)
                    || !(pending.opt("request_id") instanceof String)
                    || !pending.getString("request_id").matches("[a-f0-9]{32}")) {
                throw new SecurityException("员工请求材料无效，原材料已保留");
            }
            else {
                LabelPrinter.validateEncodedKey(
                        BackupSupport.requireNonEmptyString(
                                "public_key", pending));
                // A valid pending record for another action or another key blocks this request
                // until that one is finished.
                if (!action.equals(pending.opt("action"))
                        || !keyManager.verifyStoredKey().equals(pending.opt("public_key"))) {
                    throw new SecurityException("另一员工请求尚未确认，请先完成原请求");
                }
                if (!BackupSupport.toCanonicalJson(
                        BackupSupport.validateDeviceProof(
                                pending.optJSONObject("hardware"))).equals(
                        BackupSupport.toCanonicalJson(hardware))) {
                    throw new SecurityException(
                            "本机标识已变化，原员工请求已保留");
                }
                // A resumed record is returned with its own request_id and generation, and the
                // generation argument is ignored. A retried login therefore repeats the same
                // request id.
                return pending;
            }
        }
        pending = new JSONObject()
                .put("state", "pending")
                .put("account", expectedAccount)
                .put("action", action)
                .put("public_key", keyManager.verifyStoredKey())
                .put("generation", generation)
                .put("request_id", newRequestId())
                .put("hardware", new JSONObject(hardware.toString()));
        // The record is written before any login request is sent, so an interrupted attempt leaves
        // a record that the next call resumes.
        store.writeRecord("pending.json", pending);
        return pending;
    }

    /**
     * Checks in order: adapter missing, Bluetooth disabled, then location. Each failure is an
     * IllegalStateException carrying a user message.
     */
    public void checkAdapter(boolean needLocation) {
        BluetoothAdapter current =
                (BluetoothAdapter) adapter;
        if (current == null) {
            throw new IllegalStateException("这台设备没有蓝牙功能");
        }
        if (!current.isEnabled()) {
            throw new IllegalStateException("请先在手机设置中开启蓝牙");
        }
        // Only scans pass needLocation. Before API 31, Bluetooth discovery results require
        // location services, and either the GPS or the network provider being enabled is enough.
        if (needLocation && Build.VERSION.SDK_INT < 31) {
            LocationManager manager =
                    (LocationManager) ((Context) context).getSystemService(
                            Context.LOCATION_SERVICE);
            if (manager == null || (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    && !manager.isProviderEnabled(
                            LocationManager.NETWORK_PROVIDER))) {
                throw new IllegalStateException(
                        "此安卓版本搜索蓝牙需要开启手机定位");
            }
        }
    }

    /**
     * Builds a DeviceEntry for a printer, or returns null for a non-printer, which then is neither
     * registered nor listed. The name falls back from the device name, to the fallback argument,
     * to a fixed placeholder, and is cut to 100 characters before the printer test.
     */
    public DeviceEntry toDeviceInfo(
            BluetoothDevice device, String connectionType, String fallback,
            boolean inner) {
        String address = device.getAddress();
        String rawName = device.getName();
        String name = rawName == null || rawName.trim().isEmpty()
                ? fallback : rawName;
        if (name == null || name.trim().isEmpty()) name = "未命名设备";
        String safeName = name.length() > 100
                ? name.substring(0, 100) : name;
        if (!isPrinterDevice(safeName, device.getBluetoothClass())) return null;
        String id;
        try {
            // The id is the 64-character SHA-256 hex of connectionType, ':' and address. The same
            // address therefore gets different ids under "ble" and "classic".
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            StringBuilder hex = new StringBuilder();
            for (byte value : digest.digest(
                    (connectionType + ":" + address).getBytes(
                            StandardCharsets.UTF_8))) {
                hex.append(String.format(Locale.ROOT, "%02x", value));
            }
            id = hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        ConcurrentHashMap<String, BluetoothDevice> registry =
                (ConcurrentHashMap<String, BluetoothDevice>) storage;
        // Once 400 ids are stored, a new id is not added but its entry is still returned. An id
        // already present is always refreshed with the current BluetoothDevice.
        if (registry.size() < 400 || registry.containsKey(id)) {
            registry.put(id, device);
        }
        // The suffix is the last four hex digits of the address. "AA:BB:CC:DD:EE:FF" becomes
        // "AABBCCDDEEFF" and then "EEFF", and an address shorter than four digits is kept whole.
        String shortAddress = address.replace(":", "");
        String suffix = shortAddress.substring(
                Math.max(0, shortAddress.length() - 4));
        return new DeviceEntry(
                id, safeName, suffix, connectionType,
                device.getBondState() == BluetoothDevice.BOND_BONDED,
                inner);
    }

    /**
     * Runs a two-step signed exchange: it asks the challenge endpoint for a signed message about
     * this action and body, checks that message, then posts the body with the challenge id and a
     * signature over the message. Only the seven listed actions are accepted.
     */
    public JSONObject sendEmployeeRequest(
            String action, JSONObject body)
            throws IOException, InvalidKeyException,
            KeyStoreException, NoSuchAlgorithmException,
            SignatureException, UnrecoverableKeyException,
            CertificateException, JSONException {
        if (!Arrays.asList(
                "verify-activate", "verify-login",
                "activate", "reset", "discover",
                "login", "relay").contains(action)) {
            throw new SecurityException("员工请求类型无效");
        }
        // The body is canonicalised once, and the same object goes into both the challenge request
        // and the final request.
        JSONObject normalized = new JSONObject(
                BackupSupport.toCanonicalJson(body));
        JSONObject challengeBody = new JSONObject()
                .put("action", action)
                .put("body", normalized);
        EmployeeCentralClient central =
                (EmployeeCentralClient) this.standby;
        JSONObject challenge = unwrapResponse(
                central.post(
                        "/api/employee-central/challenge", challengeBody));
        String id = BackupSupport.requireNonEmptyString(
                "id", challenge);
        String message = BackupSupport.requireNonEmptyString(
                "message", challenge);
        // The message is parsed only for checking. The raw string, not a re-serialised object, is
        // what signData signs below.
        JSONObject signed = BackupSupport.parseEmployeeJson(message);
        Object expires = signed.opt("expires");
        double current = System.currentTimeMillis() / 1000.0;
        // The challenge must match this account, action and current key, and carry a 64-hex
        // body_digest. The expiry must be after now and at most 61 seconds ahead. With a current
        // time of 1000.0, an expiry of 1061.0 passes, while 1061.5 or 1000.0 fails.
        if (!"employee-request-v1".equals(signed.opt("kind"))
                || !id.equals(signed.opt("id"))
                || !((String) context).equals(signed.opt("account"))
                || !action.equals(signed.opt("action"))
                || !((LabelPrinter) adapter).verifyStoredKey()
                    .equals(signed.opt("public_key"))
                || !(expires instanceof Number)
                || !Double.isFinite(
                        ((Number) expires).doubleValue())
                || ((Number) expires).doubleValue() <= current
                || ((Number) expires).doubleValue()
                    > current + 61.0
                || !(signed.opt("body_digest") instanceof String)
                || !signed.getString("body_digest")
                    .matches("[a-f0-9]{64}")) {
            throw new SecurityException(
                    "员工请求挑战与当前账号不一致");
        }
        JSONObject response = central.post(
                "/api/employee-central/" + action,
                new JSONObject()
                        .put("body", normalized)
                        .put("challenge_id", id)
                        .put("signature",
                                ((LabelPrinter) adapter).signData(
                                        message)));
        // A login answered with 409 and a stale generation becomes SecurityFailure instead of the
        // SecurityException from unwrapResponse. Only that type makes login mark pending.json
        // rejected.
        if ("login".equals(action)
                && Integer.valueOf(409).equals(response.opt("status"))
                && response.optJSONObject("body") != null
                && "EMPLOYEE_GENERATION_STALE".equals(
                        response.getJSONObject("body").opt("code"))) {
            throw new SecurityFailure("安装版本已变化，请重新登录");
        }
        return unwrapResponse(response);
    }

    /**
     * Works only when isSunmiV3 holds. Among bonded devices, it returns null when none or more
     * than one non-LE device is named InnerPrinter and passes isPrinterDevice.
     */
    public DeviceEntry findInnerPrinter() {
        if (!isSunmiV3()) return null;
        checkAdapter(false);
        BluetoothDevice match = null;
        for (BluetoothDevice candidate :
                ((BluetoothAdapter) adapter).getBondedDevices()) {
            String name = candidate.getName();
            if (candidate.getBondState() == BluetoothDevice.BOND_BONDED
                    && candidate.getType() != BluetoothDevice.DEVICE_TYPE_LE
                    && name != null
                    && "InnerPrinter".equalsIgnoreCase(name.trim())
                    && isPrinterDevice(name, candidate.getBluetoothClass())) {
                // A second match makes the result ambiguous, so null is returned instead of
                // choosing one.
                if (match != null) return null;
                match = candidate;
            }
        }
        // Going through toDeviceInfo registers the printer under its classic id, which
        // prepareStandby then reads from the registry.
        return match == null
                ? null : toDeviceInfo(match, "classic", null, false);
    }

    /**
     * Returns a registered entry for a saved address and does not open a connection itself.
     * getRemoteDevice throws IllegalArgumentException for a malformed address.
     */
    public DeviceEntry connectDefaultPrinter(String address) {
        checkAdapter(false);
        BluetoothDevice device =
                ((BluetoothAdapter) adapter).getRemoteDevice(address);
        // The device must be bonded and not LE-only, while dual-mode devices are accepted.
        if (device.getBondState() != BluetoothDevice.BOND_BONDED
                || device.getType() == BluetoothDevice.DEVICE_TYPE_LE) {
            throw new IllegalArgumentException(
                    "默认打印机尚未配对，请先在打印机界面搜索并配对");
        }
        DeviceEntry info = toDeviceInfo(device, "classic", null, false);
        if (info == null) {
            throw new IllegalArgumentException(
                    "已保存设备无法识别为打印机，请核对默认打印机");
        }
        return info;
    }

    public JSONObject login(String password)
            throws PackageManager.NameNotFoundException, IOException,
            InvalidAlgorithmParameterException, InvalidKeyException,
            KeyStoreException, NoSuchAlgorithmException,
            NoSuchProviderException, SignatureException,
            UnrecoverableKeyException, CertificateException,
            JSONException {
        // The whole login holds LocalGateway.LOCK, so two logins on it never interleave their
        // pending.json and binding.json reads and writes.
        synchronized (LocalGateway.LOCK) {
            if (password == null || password.isEmpty()) {
                throw new SecurityException("请输入员工密码");
            }
            // The binding is loaded first, so a corrupt or mismatched binding stops login before
            // any network call.
            JSONObject installedBinding = loadBinding();
            ((LabelPrinter) adapter).ensureKeyCreated();
            JSONObject verified = new JSONObject()
                    .put("account", (String) context)
                    .put("password", password)
                    .put("public_key",
                            ((LabelPrinter) adapter).verifyStoredKey())
                    .put("request_id", newRequestId());
            // The verify-login result is discarded, and only its failure matters, because
            // unwrapResponse throws on any non-200 reply.
            sendEmployeeRequest("verify-login", verified);
            JSONObject current = ((WebRequestHandler) executor)
                    .buildDeviceIdentity();
            current = BackupSupport.validateDeviceProof(current);
            // A first login, with no binding, accepts any valid hardware. Later logins must match
            // the stored hardware exactly.
            if (installedBinding != null && !BackupSupport.toCanonicalJson(
                    installedBinding.getJSONObject("hardware")).equals(
                    BackupSupport.toCanonicalJson(current))) {
                throw new SecurityException(
                        "本机标识与原员工安装不一致，请保留原资料");
            }
            JSONObject body = new JSONObject()
                    .put("account", (String) context)
                    .put("password", password)
                    .put("hardware", current)
                    .put("public_key",
                            ((LabelPrinter) adapter).verifyStoredKey())
                    .put("request_id", newRequestId());
            JSONObject discovered = sendEmployeeRequest(
                    "discover", body);
            Object discoveredAccount = discovered.opt("account");
            if (!((String) context).equals(discoveredAccount)) {
                throw new SecurityException("员工安装状态无效");
            }
            // The server's current generation is the value savePending stores for a new record,
            // while a resumed record keeps its own.
            long expectedGeneration = BackupSupport.requireVersion(
                    "generation", discovered);
            JSONObject pending = savePending(
                    expectedGeneration, "login", current);
            // The request_id and expected_generation come from the pending record, not from the
            // values built above, so a resumed login repeats its earlier id.
            body.put("request_id", pending.getString("request_id"))
                    .put("expected_generation",
                            pending.getLong("generation"));
            try {
                return completeActivation(
                        sendEmployeeRequest(
                                "login", body), pending);
            } catch (SecurityFailure failure) {
                ((LocalGateway) storage).writeRecord(
                        "pending.json",
                        new JSONObject().put("state", "rejected"));
                throw failure;
            }
        }
    }

    /**
     * Accepts a server reply only when the hardware is unchanged since the request, the state is
     * activated for this account, and the generation fits. Then it stores the binding and returns
     * a copy without the local-only fields.
     */
    public JSONObject completeActivation(
            JSONObject binding, JSONObject pending)
            throws PackageManager.NameNotFoundException, IOException,
            KeyStoreException, NoSuchAlgorithmException,
            CertificateException, JSONException {
        JSONObject requestedHardware = BackupSupport.validateDeviceProof(
                pending.optJSONObject("hardware"));
        JSONObject currentHardware = BackupSupport.validateDeviceProof(
                ((WebRequestHandler) executor).buildDeviceIdentity());
        if (!BackupSupport.toCanonicalJson(requestedHardware).equals(
                BackupSupport.toCanonicalJson(currentHardware))) {
            throw new SecurityException(
                    "请求期间本机标识已变化，原员工请求已保留");
        }
        Object resultAccount = binding.opt("account");
        if (!"activated".equals(binding.opt("state")) || !((String) context).equals(resultAccount)) {
            throw new SecurityException("员工安装回执不一致");
        }
        checkBindingFields(binding);
        long resultGeneration = binding.getLong("generation");
        long requestedGeneration = pending.getLong("generation");
        // Generations must be equal, except that a login may advance by exactly one. With a
        // pending generation of 3, a login reply may carry 3 or 4, while an activate reply must
        // carry the requested value.
        if (resultGeneration != requestedGeneration && (
                !"login".equals(pending.opt("action"))
                        || resultGeneration != requestedGeneration + 1)) {
            throw new SecurityException("员工安装回执代次不一致");
        }
        // On a re-login, all five ids must be the same as in the stored binding. A first
        // activation has nothing to compare.
        JSONObject existing = loadBinding();
        if (existing != null) {
            for (String field : new String[] {
                    "activation_id", "device_id", "license_id",
                    "store_id", "operator_id"}) {
                if (!existing.getString(field).equals(binding.getString(field))) {
                    throw new SecurityException(
                            "员工安装回执归属已变化");
                }
            }
        }
        // The key and hardware come from local state, and the other fields are copied from the
        // server reply validated above.
        JSONObject record = new JSONObject()
                .put("schema", 1)
                .put("public_key",
                        ((LabelPrinter) adapter).verifyStoredKey())
                .put("hardware", requestedHardware);
        for (String field : new String[] {
                "account", "generation", "activation_id", "device_id",
                "license_id", "store_id", "operator_id"}) {
            record.put(field, binding.get(field));
        }
        LocalGateway store =
                (LocalGateway) storage;
        // The binding is written before pending.json gets the completed marker.
        store.writeRecord("binding.json", record);
        store.writeRecord(
                "pending.json",
                new JSONObject().put("state", "completed"));
        // The copy leaves the stored record unchanged. The caller receives account, generation,
        // the five ids and state, but no key or hardware.
        JSONObject result = new JSONObject(record.toString());
        result.remove("schema");
        result.remove("public_key");
        result.remove("hardware");
        return result.put("state", "activated");
    }

    /**
     * Clears the registry, then starts either a low-latency BLE scan with no filters or classic
     * discovery. The returned closer belongs to the caller and ends the scan.
     */
    public ConnectionCloser startScan(
            String connectionType, SessionGuard callback) {
        checkAdapter(true);
        ((ConcurrentHashMap<String, BluetoothDevice>) storage).clear();
        BluetoothAdapter current =
                (BluetoothAdapter) adapter;
        if (connectionType.equals("ble")) {
            BluetoothLeScanner scanner = current.getBluetoothLeScanner();
            if (scanner == null) {
                throw new IllegalStateException("这台设备暂时无法搜索 BLE");
            }
            BleScanner result = new BleScanner(
                    this, connectionType, callback, scanner);
            scanner.startScan(
                    null, new ScanSettings.Builder().setScanMode(
                            ScanSettings.SCAN_MODE_LOW_LATENCY).build(),
                    result.scanCallback);
            return result;
        }
        DiscoveryController receiver =
                new DiscoveryController(this, connectionType, callback);
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        // Context.RECEIVER_EXPORTED exists from API 33, so older versions register through the
        // overload without flags.
        if (Build.VERSION.SDK_INT >= 33) {
            ((Context) context).registerReceiver(
                    receiver.discoveryReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            ((Context) context).registerReceiver(
                    receiver.discoveryReceiver, filter);
        }
        // The flag is set before the try block so that close() in the catch path unregisters the
        // receiver.
        receiver.receiverRegistered = true;
        try {
            current.cancelDiscovery();
            // Bonded classic and dual devices are reported at once, before discovery results
            // arrive, and LE-only devices are skipped.
            for (BluetoothDevice device : current.getBondedDevices()) {
                if (device.getType() != BluetoothDevice.DEVICE_TYPE_LE) {
                    DeviceEntry info =
                            toDeviceInfo(device, connectionType, null, false);
                    if (info != null) callback.putItem(info);
                }
            }
            // When discovery fails to start, an exception is thrown and the catch block closes the
            // receiver.
            if (!current.startDiscovery()) {
                throw new IllegalStateException("普通蓝牙搜索未启动，请稍后重试");
            }
            return receiver;
        } catch (RuntimeException e) {
            receiver.close();
            throw e;
        }
    }

    /**
     * Returns null when a standby already exists, when no single built-in printer is found, or
     * when BackupSupport.isInnerPrinter declines it. Otherwise it starts a classic connection
     * whose events go to a candidate labelled with the registry id.
     */
    public synchronized GuardedConnectListener prepareStandby()
            throws IOException {
        if ((GuardedConnectListener) standby != null) return null;
        DeviceEntry device = findInnerPrinter();
        if (device == null) return null;
        if (!BackupSupport.isInnerPrinter(
                device.name, getAddress(device.address), device.bonded)) {
            return null;
        }
        long startedAt = SystemClock.elapsedRealtime();
        GuardedConnectListener candidate =
                new GuardedConnectListener(
                        device.address, new StandbyTimer(startedAt));
        BluetoothPrinter stream = new BluetoothPrinter(
                (Context) context,
                ((ConcurrentHashMap<String, BluetoothDevice>) storage).get(device.address),
                (ExecutorService) executor, candidate);
        boolean adopted;
        // The candidate may close while the stream is being built, so the stream is attached only
        // if it is still open and is closed otherwise.
        synchronized (candidate) {
            adopted = !candidate.closed;
            if (adopted) candidate.stream = stream;
        }
        if (!adopted) {
            stream.close();
        }
        // The candidate becomes the standby that connect adopts when the requested id equals its
        // label.
        standby = candidate;
        return candidate;
    }

}
