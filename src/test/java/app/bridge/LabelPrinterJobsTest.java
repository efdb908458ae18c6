package app.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.CookieManager;
import app.boundary.WebViewApkFeatures;
import app.boundary.ReplyProxyPeer;
import app.webmessage.JsonScanner;
import com.jalvalia.mobile.BehindReleaseCheck;
import com.jalvalia.mobile.MainActivity;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import org.chromium.support_lib_boundary.JsReplyProxyBoundaryInterface;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import stubs.backend.BackendStandIn;

/**
 * The printer and label jobs from their entry: the handler MainActivity registers for
 * "JalvaliaPrinters" (WebRequestHandler kind 2 on the activity's label bridge). Under Robolectric
 * the WebView registers no listener, so the test does the host's part: it hands each page message
 * to that handler with a reply proxy it reads back, and lists the listener feature as the WebView
 * would. Printers are Robolectric's Bluetooth shadows; the backend is the loopback stand-in behind
 * the local server's /api/ proxy.
 */
@RunWith(RobolectricTestRunner.class)
public class LabelPrinterJobsTest {
    /**
     * Every msg() carries this as resource_id. The scope route echoes it back from the
     * x-zhiheng-database-resource header, so a scope answer names the same resource the page asked
     * about.
     */
    static final String RES = "db-1";
    /**
     * Created fresh in setUp and closed in tearDown, so routes and the request log never carry
     * over between tests.
     */
    BackendStandIn backend;
    ActivityController<MainActivity> controller;
    MainActivity activity;
    LabelPrinterBridge bridge;
    WebRequestHandler handler;
    /**
     * Thread-safe list, so the reply proxy can append while the test reads size() or polls for a
     * new entry.
     */
    final List<String> replies = new CopyOnWriteArrayList<>();
    /**
     * Every reply the handler posts lands in replies. getOrCreatePeer returns null, and only
     * postMessage is used to read replies back.
     */
    final ReplyProxyPeer peer = new ReplyProxyPeer(new JsReplyProxyBoundaryInterface() {
        @Override public void postMessage(String message) { replies.add(message); }
        @Override public Object getOrCreatePeer(Callable<Object> creation) { return null; }
    });

    @Before
    public void setUp() throws Exception {
        backend = new BackendStandIn();
        // The scope reply echoes the resource header, so a request without that header yields a
        // resource_id of "null".
        backend.route("/api/printer-connections/scope", r -> BackendStandIn.Reply.json(200,
                "{\"user_id\":\"owner-1\",\"resource_id\":\"" + r.headers.get("x-zhiheng-database-resource") + "\"}"));
        // The lambda calls label() on each request, so a later reassignment of labelOps takes
        // effect without routing again.
        backend.route("/api/label-print/action", r -> BackendStandIn.Reply.json(200, label(r.body)));
        BehindReleaseCheck.useServerBase(backend.base());
        controller = BehindReleaseCheck.controller();
        activity = controller.get();
        // Lists the listener feature so the bridge treats the host as supporting web message
        // listeners.
        WebViewApkFeatures.names.add("WEB_MESSAGE_LISTENER");
        bridge = activity.labelPrinterBridge;
        handler = new WebRequestHandler(bridge, 2);
        // The first test checks that this cookie reaches the backend as "sid=abc" on the scope
        // request.
        CookieManager.getInstance().setCookie(bridge.baseUrl, "sid=abc");
    }

    interface Answer { String apply(JSONObject body) throws Exception; }
    /**
     * The default answer declines every operation, so answer() falls through to its built-in
     * replies.
     */
    Answer labelOps = body -> null;

    String label(String text) {
        try {
            return answer(new JSONObject(text));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * A custom answer wins whenever it is non-null. Otherwise the scope operation gets device
     * dev-1 and actor actor-1, the same values that jobs() and immediate() put into claims and
     * profiles. Every other operation gets an empty object.
     */
    String answer(JSONObject body) throws Exception {
        String custom = labelOps.apply(body);
        if (custom != null) return custom;
        if ("scope".equals(body.optString("operation"))) {
            return "{\"resource_id\":\"" + body.optString("resource_id") + "\",\"device_id\":\"dev-1\",\"actor_key\":\"actor-1\"}";
        }
        return "{}";
    }

    @After
    public void tearDown() {
        // The static feature set would otherwise leak into the next test.
        WebViewApkFeatures.names.remove("WEB_MESSAGE_LISTENER");
        backend.close();
    }

    /**
     * The count is taken before posting, so awaitReply waits for a reply beyond it rather than
     * returning an older one. The true flag and the baseUrl origin mark the main frame of the
     * bridge's own page; the first test shows that changing either one gets no reply.
     */
    JSONObject send(String json) throws Exception {
        int before = replies.size();
        handler.onMessage(bridge.pageSource, new JsonScanner(0, json), Uri.parse(bridge.baseUrl), true, peer);
        return BehindReleaseCheck.awaitReply(replies, before, json);
    }

    /**
     * The extra text must begin with a comma. For example, msg("scan", ",\"mode\":\"classic\"")
     * gives {"id":"m1","action":"scan","resource_id":"db-1","mode":"classic"}.
     */
    static String msg(String action, String more) {
        return "{\"id\":\"m1\",\"action\":\"" + action + "\",\"resource_id\":\"" + RES + "\"" + more + "}";
    }

    /**
     * Sets only the device's own bond state. Whether the adapter reports the device as bonded is
     * set separately by bond().
     */
    BluetoothDevice device(String address, String name, boolean bonded) {
        BluetoothDevice d = adapter().getRemoteDevice(address);
        shadowOf(d).setName(name);
        shadowOf(d).setBondState(bonded ? BluetoothDevice.BOND_BONDED : BluetoothDevice.BOND_NONE);
        shadowOf(d).setType(BluetoothDevice.DEVICE_TYPE_CLASSIC);
        return d;
    }

    BluetoothAdapter adapter() {
        return ((BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /**
     * The failure text carries the whole reply, so a failed assertion shows the error the bridge
     * returned.
     */
    JSONObject data(String json) throws Exception {
        JSONObject reply = send(json);
        assertTrue(reply.toString(), reply.getBoolean("ok"));
        return reply.getJSONObject("data");
    }

    String error(String json) throws Exception {
        JSONObject reply = send(json);
        assertFalse(reply.toString(), reply.getBoolean("ok"));
        return reply.getString("error");
    }

    /**
     * Tests that skip this call reach the permission prompt instead, as the last test does.
     */
    void grantBluetooth() {
        shadowOf(activity.getApplication()).grantPermissions("android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT");
        shadowOf(adapter()).setEnabled(true);
    }

    /**
     * Replaces the adapter's whole bonded set, so devices passed to an earlier call drop out.
     */
    void bond(BluetoothDevice... devices) {
        shadowOf(adapter()).setBondedDevices(new HashSet<>(Arrays.asList(devices)));
    }

    /**
     * Renders each device as name/mode/discovered. For example, a bonded device that the scan did
     * not see reads "LABEL PRINTER/classic/false;".
     */
    static String ids(JSONObject status) throws Exception {
        StringBuilder names = new StringBuilder();
        JSONArray devices = status.getJSONArray("devices");
        for (int i = 0; i < devices.length(); i++) {
            JSONObject d = devices.getJSONObject(i);
            names.append(d.getString("name")).append('/').append(d.getString("mode")).append('/').append(d.getBoolean("discovered")).append(';');
        }
        return names.toString();
    }

    static String idOf(JSONObject status, String name) throws Exception {
        JSONArray devices = status.getJSONArray("devices");
        for (int i = 0; i < devices.length(); i++) {
            if (devices.getJSONObject(i).getString("name").equals(name)) return devices.getJSONObject(i).getString("id");
        }
        // Includes the whole status so a missing device shows what was listed instead.
        throw new AssertionError(name + " not in " + status);
    }

    @Test
    public void printerPageStatusScanConnectSaveClearLeave() throws Exception {
        grantBluetooth();
        bond(device("00:11:22:33:44:66", "LABEL PRINTER", true));
        // An unknown action is refused before any Bluetooth or backend work happens.
        assertEquals("不支持的打印机操作", error(msg("print_everything", "")));
        JSONObject status = data(msg("status", ""));
        assertEquals("idle", status.getString("phase"));
        // The scope request is the first one recorded, because status resolves scope before
        // anything else.
        BackendStandIn.Request scope = backend.requests.get(0);
        // One string checks method, path, resource header and cookie together.
        assertEquals("GET /api/printer-connections/scope db-1 sid=abc", scope.method + " " + scope.path + " " + scope.headers.get("x-zhiheng-database-resource") + " " + scope.headers.get("cookie"));

        JSONObject scanning = data(msg("scan", ",\"mode\":\"classic\""));
        assertEquals("scanning", scanning.getString("phase"));
        String id = idOf(scanning, "LABEL PRINTER");
        assertEquals(id, data(msg("save", ",\"device_id\":\"" + id + "\"")).getString("preferred_id"));
        // The preferences file holds a single entry, so its only value is the saved device, stored
        // with its mode as a prefix.
        assertEquals("classic:" + id, activity.getSharedPreferences("printer-connections-v1", 0).getAll().values().iterator().next());
        assertEquals("", data(msg("clear", "")).getString("preferred_id"));
        // Clearing keeps the entry but empties its value.
        assertEquals("", activity.getSharedPreferences("printer-connections-v1", 0).getAll().values().iterator().next());
        // The serial-profile UUID is blank, so a classic connection ends in the code's own error.
        JSONObject connect = data(msg("connect", ",\"device_id\":\"" + id + "\""));
        // The message is the exception text, and nothing follows its colon.
        assertEquals("error Invalid UUID string: ", connect.getString("phase") + " " + connect.getString("message"));
        assertEquals("已取消", data(msg("cancel", "")).getString("message"));
        JSONObject left = data(msg("leave", ""));
        assertEquals("idle 未连接", left.getString("phase") + " " + left.getString("message"));

        // Another page, another frame or a malformed id gets no reply at all.
        int before = replies.size();
        // In order: a different origin, a non-main frame, and an id containing a space. All three
        // are dropped silently.
        handler.onMessage(bridge.pageSource, new JsonScanner(0, msg("status", "")), Uri.parse("http://127.0.0.1:1"), true, peer);
        handler.onMessage(bridge.pageSource, new JsonScanner(0, msg("status", "")), Uri.parse(bridge.baseUrl), false, peer);
        handler.onMessage(bridge.pageSource, new JsonScanner(0, msg("status", "").replace("m1", "bad id")), Uri.parse(bridge.baseUrl), true, peer);
        // Runs anything posted to the main looper, so a late reply would be counted before the
        // size check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before, replies.size());

        // A refused scope turns status into the error telling the user to manage printers with the
        // store owner's account.
        backend.route("/api/printer-connections/scope", r -> BackendStandIn.Reply.json(403, "{}"));
        assertEquals("请用该商品数据库的店主账号管理打印机", error(msg("status", "")));
    }

    /** Lets the manager's pending scan or connect timeout run now instead of 15 or 20 s later. */
    void timeOut() {
        ((java.util.concurrent.RunnableFuture<?>) bridge.printerManager.timeoutFuture).run();
    }

    @Test
    public void labelScanListsBondedFoundAndBlePrinters() throws Exception {
        grantBluetooth();
        bond(device("00:11:22:33:44:66", "LABEL PRINTER", true), device("00:11:22:33:44:99", "HEADPHONES", true));
        // Only Bluetooth modes are accepted. A wifi scan is refused with an error asking the user
        // to choose a Bluetooth connection method.
        assertEquals("请选择蓝牙连接方式", error(msg("label_scan", ",\"mode\":\"wifi\"")));
        assertEquals("scanning", data(msg("label_scan", ",\"mode\":\"classic\"")).getString("phase"));
        // A scan ends after 15 s; the bonded list alone does not mean a printer is nearby.
        timeOut();
        JSONObject ended = data(msg("label_status", ""));
        // Ending with only bonded devices gives an idle phase and a message that no printer was
        // found nearby.
        assertEquals("idle 附近未搜索到打印机；已配对设备不代表当前在附近", ended.getString("phase") + " " + ended.getString("message"));
        data(msg("label_scan", ",\"mode\":\"classic\""));
        // The found device is unbonded, so it reaches the list only through this broadcast.
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device("00:11:22:33:44:77", "XPRINTER X1", false)));
        shadowOf(Looper.getMainLooper()).idle();
        // HEADPHONES is bonded but absent, so the bridge lists only some bonded devices. The
        // broadcast device is the only one marked discovered.
        assertEquals("LABEL PRINTER/classic/false;XPRINTER X1/classic/true;", ids(data(msg("label_status", ""))));
        timeOut();
        assertEquals("搜索完成，请选择打印机并核对型号", data(msg("label_status", "")).getString("message"));

        BluetoothDevice ble = device("00:11:22:33:44:88", "TSPL LABEL", false);
        // The scan result must be queued before the BLE scan starts, or the scan lists nothing.
        shadowOf(adapter().getBluetoothLeScanner()).addScanResult(new ScanResult(ble, null, -50, 0));
        JSONObject bleScan = data(msg("label_scan", ",\"mode\":\"ble\""));
        // A BLE scan lists only the BLE result and omits the bonded classic printer.
        assertEquals("TSPL LABEL/ble/true;", ids(bleScan));
    }

    /** Scans for the BLE printer, connects it and lets its GATT connect and list a service. */
    String connectBle(BluetoothDevice ble) throws Exception {
        shadowOf(adapter().getBluetoothLeScanner()).addScanResult(new ScanResult(ble, null, -50, 0));
        String bleId = idOf(data(msg("label_scan", ",\"mode\":\"ble\"")), ble.getName());
        assertEquals("connecting", data(msg("label_connect", ",\"device_id\":\"" + bleId + "\"")).getString("phase"));
        // label_connect opened exactly one GATT client on the device, and this takes it.
        BluetoothGatt gatt = shadowOf(ble).getBluetoothGatts().get(0);
        // The service is added before the connection change so that service discovery has
        // something to report.
        shadowOf(gatt).addDiscoverableService(new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY));
        shadowOf(ble).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        // Delivers the queued GATT callbacks so the bridge sees the connection before the caller
        // checks status.
        shadowOf(Looper.getMainLooper()).idle();
        return bleId;
    }

    @Test
    public void labelConnectClassicBleAndSavedDefault() throws Exception {
        grantBluetooth();
        bond(device("00:11:22:33:44:66", "LABEL PRINTER", true));
        BluetoothDevice ble = device("00:11:22:33:44:88", "TSPL LABEL", false);
        String bleId = connectBle(ble);
        JSONObject connected = data(msg("label_status", ""));
        // The connected phase names the BLE device id, with an empty driver string.
        assertEquals("connected " + bleId + " ", connected.getString("phase") + " " + connected.getString("connected_id") + " " + connected.getString("driver"));
        // label_pause keeps a live connection; label_leave drops it.
        assertEquals("connected", data("{\"id\":\"m2\",\"action\":\"label_pause\",\"resource_id\":\"" + RES + "\"}").getString("phase"));
        // The printer going away ends the connection with the code's own message.
        shadowOf(ble).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        shadowOf(Looper.getMainLooper()).idle();
        JSONObject lost = data(msg("label_status", ""));
        assertEquals("error BLE 设备已断开", lost.getString("phase") + " " + lost.getString("message"));
        assertEquals("已取消", data("{\"id\":\"m2\",\"action\":\"label_cancel\",\"resource_id\":\"" + RES + "\"}").getString("message"));
        // An unknown field on leave is refused instead of being ignored.
        assertEquals("取消操作字段无效", error(msg("label_leave", ",\"x\":1")));
        assertEquals("idle", data("{\"id\":\"m2\",\"action\":\"label_leave\",\"resource_id\":\"" + RES + "\"}").getString("phase"));
        // A printer that never answers times out after 20 s.
        data(msg("label_connect", ",\"device_id\":\"" + bleId + "\""));
        timeOut();
        JSONObject timedOut = data(msg("label_status", ""));
        // Running the pending timeout turns the stuck connection into the connection-timeout
        // error.
        assertEquals("error 连接超时，请检查设备后重试", timedOut.getString("phase") + " " + timedOut.getString("message"));

        // An id that no scan produced is refused, with a request to search and select again.
        assertEquals("请重新搜索并选择设备", error(msg("label_connect", ",\"device_id\":\"nope\"")));
        // The address is missing, then malformed, then well formed but belonging to an unbonded
        // device. Each case has its own error.
        assertEquals("默认打印机连接字段无效", error(msg("label_connect_saved", "")));
        assertEquals("默认打印机地址无效，请重新设置", error(msg("label_connect_saved", ",\"bluetooth_address\":\"00-11\"")));
        assertEquals("默认打印机尚未配对，请先在打印机界面搜索并配对", error(msg("label_connect_saved", ",\"bluetooth_address\":\"00:11:22:33:44:88\"")));
        // The saved bonded printer is connected over the serial profile, whose blank UUID stops it.
        JSONObject saved = data(msg("label_connect_saved", ",\"bluetooth_address\":\"00:11:22:33:44:66\""));
        assertEquals("error Invalid UUID string: ", saved.getString("phase") + " " + saved.getString("message"));
        // Unknown label actions get their own error text, distinct from the printer page's.
        assertEquals("不支持的标签操作", error(msg("label_fly", "")));
    }

    @Test
    public void labelConnectionStatusAndASaveOfAnUnscannedDevice() throws Exception {
        // Saving and clearing run the same manager calls as the printer page's save and clear.
        assertEquals("连接提示字段无效", error(msg("label_connection_status", ",\"x\":1")));
        JSONObject hint = data("{\"id\":\"m2\",\"action\":\"label_connection_status\",\"resource_id\":\"" + RES + "\"}");
        // Before any permission or scan, the hint is idle and not printable, with an empty
        // address. The string comparison also fixes the order of the keys.
        assertEquals("{\"immediate_ready\":false,\"phase\":\"idle\",\"bluetooth_address\":\"\",\"can_print\":false,\"builtin_supported\":false}", hint.toString());
        grantBluetooth();
        bond(device("00:11:22:33:44:66", "LABEL PRINTER", true));
        idOf(data(msg("label_scan", ",\"mode\":\"classic\"")), "LABEL PRINTER");
        // Saving needs an id from the current scan, so an unscanned id is refused.
        assertEquals("请先选择搜索到的设备", error(msg("label_save", ",\"device_id\":\"nope\"")));
    }

    /** A label raster as the backend renders it: a 1-bit grayscale PNG header for 8 x 2 dots. */
    static final byte[] PNG = ByteBuffer.allocate(33).put(new byte[] {-119, 80, 78, 71, 13, 10, 26, 10}).putInt(13)
            .put("IHDR".getBytes()).putInt(8).putInt(2).put((byte) 1).put((byte) 0).array();

    /**
     * Builds one consistent job from the request. For job-2 that means item job-2-i and claim
     * job-2-c, all carrying the SHA-256 of PNG, with the profile bound to dev-1, actor-1 and the
     * request's resource. These match what answer() returns for scope. Unknown operations return
     * null, so scope falls through to the default answer.
     */
    String jobs(JSONObject body, String status) throws Exception {
        JSONObject payload = body.optJSONObject("payload");
        // Without a payload the job id is empty, and the ids built from it start with "-".
        String job = payload == null ? "" : payload.optString("job_id");
        String sha = ReleaseVerifier.sha256Hex(PNG);
        JSONObject jobJson = new JSONObject().put("id", job).put("authority_id", body.getString("resource_id")).put("status", status)
                .put("items", new JSONArray().put(new JSONObject().put("item_id", job + "-i").put("status", status).put("copies", 1)));
        JSONObject claim = new JSONObject().put("item_id", job + "-i").put("claim_id", job + "-c").put("content_sha256", sha)
                .put("copies", 1).put("job_id", job).put("executor_device_id", "dev-1");
        JSONObject raster = new JSONObject().put("width_dots", 8).put("height_dots", 2).put("dpi", 203).put("copies", 1)
                .put("content_sha256", sha).put("png_base64", Base64.getEncoder().encodeToString(PNG))
                .put("profile", new JSONObject().put("target_kind", "ANDROID_BLUETOOTH").put("target_device_id", "dev-1")
                        .put("resource_id", body.getString("resource_id")).put("actor_key", "actor-1").put("bluetooth_address", "00:11:22:33:44:66"));
        switch (body.getString("operation")) {
            case "get": return jobJson.toString();
            case "claim": return claim.toString();
            case "raster": return raster.toString();
            case "prepare_editor": return new JSONObject().put("job", jobJson).put("claim", claim).put("raster", raster).toString();
            case "delivery": case "confirm": return "{}";
            default: return null;
        }
    }

    /**
     * Keeps only label-action operations, in arrival order, then empties the whole log, scope
     * requests included, so the next call starts fresh.
     */
    List<String> operations() throws Exception {
        List<String> ops = new java.util.ArrayList<>();
        for (BackendStandIn.Request r : backend.requests) {
            if (r.path.equals("/api/label-print/action")) ops.add(new JSONObject(r.body).getString("operation"));
        }
        backend.requests.clear();
        return ops;
    }

    @Test
    public void labelJobsPrintStatusEditorAndConfirm() throws Exception {
        labelOps = body -> jobs(body, "QUEUED");
        // Asking for status triggers two scope operations before get.
        assertEquals("QUEUED", data(msg("print_status", ",\"job_id\":\"job-1\"")).getString("status"));
        assertEquals("[scope, scope, get]", operations().toString());
        // Native printing accepts only the job id and store id, so any extra field is refused.
        assertEquals("原生打印只接受任务编号和门店编号", error(msg("print_status", ",\"job_id\":\"job-1\",\"x\":1")));
        // A job id with a space is refused before any request is sent.
        assertEquals("打印任务编号无效", error(msg("print_job", ",\"job_id\":\"job 1\"")));
        // Nothing rendered: the job comes back as it is.
        assertEquals("QUEUED", data(msg("print_job", ",\"job_id\":\"job-1\"")).getString("status"));
        assertEquals("QUEUED", data(msg("print_editor_job", ",\"job_id\":\"job-1\"")).getString("status"));
        // Discards the requests made so far, so the next check starts from an empty log.
        operations();
        // A rendered label is claimed and its raster checked; with no classic printer connected
        // (the serial-profile UUID is blank) there is no printer to open, and nothing is recorded or sent.
        labelOps = body -> jobs(body, "RENDERED");
        assertEquals("请重新搜索并连接蓝牙打印机", error(msg("print_job", ",\"job_id\":\"job-2\"")));
        // The job path claims and fetches the raster before finding no printer to open.
        assertEquals("[scope, scope, get, claim, raster]", operations().toString());
        assertEquals("请重新搜索并连接蓝牙打印机", error(msg("print_editor_job", ",\"job_id\":\"job-2\"")));
        // The editor path asks for job, claim and raster in one prepare_editor operation.
        assertEquals("[scope, prepare_editor]", operations().toString());
        // A BLE printer is connected but cannot take the label.
        grantBluetooth();
        connectBle(device("00:11:22:33:44:88", "TSPL LABEL", false));
        // Even with a live BLE link the job is refused, because BLE needs a verified model
        // channel.
        assertEquals("请连接普通蓝牙打印机；BLE 需经核实的机型通道", error(msg("print_job", ",\"job_id\":\"job-2\"")));

        // Confirmation without a confirmation id, item and copies is refused.
        assertEquals("请先核对本手机发送的价签", error(msg("confirm_output", ",\"job_id\":\"job-2\"")));
        String confirm = msg("confirm_output", ",\"confirmation_id\":\"cf-1\",\"job_id\":\"job-2\",\"item_id\":\"job-2-i\",\"confirmed_copies\":1");
        // Well-formed, but the phone has no send record for this item, so there is nothing to
        // confirm.
        assertEquals("这张价签没有可确认的本机发送记录", error(confirm));
        // A label this phone sent earlier, whose result was uncertain, can be confirmed on paper.
        String scope = bridge.recoveryAuthority.scopeId;
        // Writes the send intent with the same claim and hash that jobs() serves, then marks its
        // result uncertain. That is the only state from which confirmation is accepted.
        bridge.labelDb.recordLabelIntent(scope, "job-2", "job-2-i", "job-2-c", ReleaseVerifier.sha256Hex(PNG), new JSONObject().put("copies", 1));
        bridge.labelDb.recordLabelResult(scope, "job-2-c", "uncertain", new JSONObject());
        operations();
        JSONObject confirmed = data(confirm);
        assertEquals("{\"confirmation_recorded\":true,\"confirmation_sync_pending\":false}", confirmed.toString());
        // Confirming reports a delivery first and then the confirmation, after a scope lookup.
        assertEquals("[scope, delivery, confirm]", operations().toString());
    }

    /**
     * Thread-safe list, so receipts can be appended while awaitReceipts polls it.
     */
    final List<String> receipts = new CopyOnWriteArrayList<>();

    /**
     * local_context returns the default scope, the requested barcode with gid 7, and one printable
     * profile p1 for dev-1 and actor-1. local_receipt stores the receipt for inspection. Anything
     * else falls through to answer()'s defaults.
     */
    String immediate(JSONObject body) throws Exception {
        String resource = body.getString("resource_id");
        switch (body.getString("operation")) {
            case "local_context":
                return new JSONObject().put("scope", new JSONObject(answer(new JSONObject().put("operation", "scope").put("resource_id", resource))))
                        .put("product", new JSONObject().put("barcode", body.getJSONObject("payload").getString("barcode")).put("gid", 7))
                        .put("profiles", new JSONArray().put(new JSONObject().put("id", "p1").put("version", 1).put("can_print", true)
                                .put("target_kind", "ANDROID_BLUETOOTH").put("target_device_id", "dev-1").put("paper", new JSONObject())
                                .put("resource_id", resource).put("actor_key", "actor-1"))).toString();
            case "local_receipt":
                receipts.add(body.getJSONObject("payload").getJSONObject("receipt").toString());
                return "{}";
            default: return null;
        }
    }

    /**
     * Waits up to 10 s for enough receipts. The exact count then makes any extra receipt fail.
     */
    void awaitReceipts(int count) throws Exception {
        BehindReleaseCheck.idleUntil(10_000, () -> receipts.size() >= count);
        assertEquals(count, receipts.size());
    }

    /**
     * An 80 x 80 label at one bit per dot is 800 bytes. Base64 of zeros is all 'A', and swapping
     * each 'A' for '/' makes every data bit one. gid 7 and profile p1 match what immediate()
     * serves.
     */
    static String labelOf(String barcode) {
        String white = Base64.getEncoder().encodeToString(new byte[80 * 80 / 8]).replace('A', '/');
        return ",\"label\":{\"save_request_id\":\"s1\",\"barcode\":\"" + barcode + "\",\"gid\":7,\"printed_at\":\"now\",\"width\":80,\"height\":80,"
                + "\"dpi\":203,\"white_bits_base64\":\"" + white + "\",\"fields\":{\"name\":\"Tea\"},\"profile_id\":\"p1\",\"paper\":{\"width_mm\":10,\"height_mm\":10}}";
    }

    @Test
    public void immediateLabelsAndTheirBackgroundSync() throws Exception {
        labelOps = this::immediate;
        // Printing before any prepare is refused, with a request to reopen the product.
        assertEquals("请重新打开商品准备本机打印", error(msg("label_print_immediate", labelOf("123"))));
        // A barcode containing a letter is refused.
        assertEquals("本机打印准备字段无效", error(msg("label_prepare_immediate", ",\"barcode\":\"12a\"")));
        // A label printed earlier whose receipt has not reached the backend yet.
        LocalPosDatabase db = bridge.getImmediateLabelDb();
        // Leaves an uncertain earlier output whose receipt is still owed to the backend.
        db.recordLocalLabelOutput("dev-1", "s0", "sig", new JSONObject().put("local_id", "l0").put("save_state", "pending"));
        db.finishLabelOutput("dev-1", "s0", "uncertain");

        JSONObject prepared = data(msg("label_prepare_immediate", ",\"barcode\":\"123\""));
        // The prepared session lasts 300000 ms and echoes the product barcode.
        assertEquals("300000 123", prepared.getInt("valid_for_ms") + " " + prepared.getJSONObject("product").getString("barcode"));
        // Preparing also sends the owed receipt for l0, with its uncertain outcome.
        awaitReceipts(1);
        assertEquals("l0 uncertain", new JSONObject(receipts.get(0)).getString("local_id") + " " + new JSONObject(receipts.get(0)).getString("outcome"));
        assertTrue(data("{\"id\":\"m2\",\"action\":\"label_connection_status\",\"resource_id\":\"" + RES + "\"}").getBoolean("immediate_ready"));

        assertEquals("本机打印字段无效", error(msg("label_print_immediate", labelOf("123") + ",\"x\":1")));
        // A barcode other than the prepared one is refused as a mismatch of save or product
        // identity.
        assertEquals("本次保存或商品身份不一致", error(msg("label_print_immediate", labelOf("999"))));
        // The label passes every check; its PNG is built without the blank signature and refused.
        assertEquals("价签必须是尺寸一致的单色 PNG 图像", error(msg("label_print_immediate", labelOf("123"))));
        // The refused print leaves no receipt for s1.
        assertEquals(null, db.loadLocalLabelReceipt("dev-1", "s1"));

        // A save request id with a space is refused.
        assertEquals("本机保存状态字段无效", error(msg("label_mark_immediate_save", ",\"save_request_id\":\"s 0\",\"save_state\":\"confirmed\",\"saved_version\":\"v1\"")));
        assertTrue(data(msg("label_mark_immediate_save", ",\"save_request_id\":\"s0\",\"save_state\":\"confirmed\",\"saved_version\":\"v1\"")).getBoolean("recorded"));
        awaitReceipts(2);
        // Marking s0 confirmed sends a second receipt carrying the save state and version.
        assertEquals("confirmed v1", new JSONObject(receipts.get(1)).getString("save_state") + " " + new JSONObject(receipts.get(1)).getString("saved_version"));

        // A backend that no longer accepts the account ends the prepared session.
        labelOps = body -> "local_receipt".equals(body.getString("operation")) ? null : immediate(body);
        backend.route("/api/label-print/action", r -> {
            try {
                JSONObject body = new JSONObject(r.body);
                if ("local_receipt".equals(body.getString("operation"))) return BackendStandIn.Reply.json(401, "{\"detail\":\"login\"}");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            return BackendStandIn.Reply.json(200, label(r.body));
        });
        db.recordLocalLabelOutput("dev-1", "s2", "sig", new JSONObject().put("local_id", "l2"));
        // A new output that failed before sending, so marking its save triggers a receipt upload,
        // which the route then rejects.
        db.finishLabelOutput("dev-1", "s2", "failed_before_send");
        assertTrue(data(msg("label_mark_immediate_save", ",\"save_request_id\":\"s2\",\"save_state\":\"failed\",\"saved_version\":null")).getBoolean("recorded"));
        // The rejected upload clears the session in the background, so the test waits for it.
        BehindReleaseCheck.idleUntil(10_000, () -> bridge.labelSession == null);
        assertEquals("请重新打开商品准备本机打印", error(msg("label_print_immediate", labelOf("123"))));
    }

    @Test
    public void builtinPrinterScopeRecoveryAndStandby() throws Exception {
        // The manufacturer and model make the bridge treat the device as having a built-in
        // printer.
        ShadowBuild.setManufacturer("SUNMI");
        ShadowBuild.setModel("V3");
        grantBluetooth();
        bond(device("00:11:22:33:44:55", "InnerPrinter", true));
        labelOps = body -> "profiles".equals(body.getString("operation")) ? "{\"profiles\":[{\"id\":\"p1\"}]}" : null;
        // A recovery id with a space is not queued and sends nothing.
        assertFalse(data(msg("label_prepare_builtin_scope", ",\"recovery_id\":\"r 1\"")).getBoolean("queued"));
        assertEquals("[]", operations().toString());
        JSONObject prefetched = data(msg("label_prepare_builtin_scope", ",\"recovery_id\":\"r1\""));
        assertEquals("dev-1 p1", prefetched.getJSONObject("scope").getString("device_id") + " " + prefetched.getJSONArray("profiles").getJSONObject(0).getString("id"));
        List<String> ops = operations();
        java.util.Collections.sort(ops);
        assertEquals("[profiles, scope]", ops.toString());

        String recover = "{\"id\":\"r1\",\"action\":\"label_recover_builtin\",\"resource_id\":\"" + RES + "\",\"default_kind\":\"%s\",\"bluetooth_address\":\"%s\"}";
        // A Bluetooth default with an empty address is refused.
        assertEquals("内置打印机恢复字段无效", error(String.format(recover, "bluetooth", "")));
        // The recovery uses the prefetched scope and connects the bonded InnerPrinter over the
        // serial profile, whose blank UUID stops it.
        JSONObject recovered = data(String.format(recover, "bluetooth", "00:11:22:33:44:55"));
        assertEquals("error Invalid UUID string: ", recovered.getString("phase") + " " + recovered.getString("message"));
        // Recovery sent no requests, because it reused the prefetched scope.
        assertEquals("[]", operations().toString());
        // An external default is never recovered to the built-in printer.
        assertEquals("error", data(String.format(recover, "external", "")).getString("phase"));
        assertEquals("[]", operations().toString());
        // Cancelling needs the recovery id.
        assertEquals("恢复取消字段无效", error(msg("label_cancel_recovery", "")));
        assertEquals("error", data(msg("label_cancel_recovery", ",\"recovery_id\":\"r1\"")).getString("phase"));
        assertEquals("打印机操作字段无效", error(msg("label_discard_builtin_standby", ",\"x\":1")));
        assertEquals("{}", data("{\"id\":\"m2\",\"action\":\"label_discard_builtin_standby\",\"resource_id\":\"" + RES + "\"}").toString());

        // onStop cancels the standby; onResume prepares it once, and the blank InnerPrinter
        // check leaves no standby connection.
        controller.pause().stop();
        long generation = bridge.requestGeneration;
        assertFalse(bridge.standbyScheduled);
        controller.restart().resume();
        assertTrue(bridge.standbyScheduled);
        // The built-in printer check leaves no standby connection behind.
        assertEquals(null, bridge.bridge.standby);
        assertEquals(generation, bridge.requestGeneration);
        JSONObject hint = data("{\"id\":\"m2\",\"action\":\"label_connection_status\",\"resource_id\":\"" + RES + "\"}");
        // The hint reports built-in support but carries no transport_warm key.
        assertEquals("true false", hint.getBoolean("builtin_supported") + " " + hint.has("transport_warm"));
    }

    /**
     * Posts without waiting, for actions whose reply comes only after the permission prompt is
     * answered.
     */
    void post(String json) {
        handler.onMessage(bridge.pageSource, new JsonScanner(0, json), Uri.parse(bridge.baseUrl), true, peer);
    }

    String[] awaitPermissionRequest(Object previous) throws Exception {
        // Compares by reference, so a new request is noticed even if it asks for the same
        // permissions.
        BehindReleaseCheck.idleUntil(10_000, () -> shadowOf(activity).getLastRequestedPermission() != previous);
        assertEquals(7821, shadowOf(activity).getLastRequestedPermission().requestCode);
        return shadowOf(activity).getLastRequestedPermission().requestedPermissions;
    }

    /** Answers the open permission prompt as the system does, through the activity's result. */
    void answerPermissions(String[] names, int[] results) {
        // The prompt was started for a result, and the answer goes back through the activity's
        // result path with the names and results extras.
        Intent prompt = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(prompt, android.app.Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
    }

    @Test
    public void permissionResultResumesOrFallsBackAndTeardownCloses() throws Exception {
        // The adapter is enabled but no permissions are granted, so the scan must first ask.
        shadowOf(adapter()).setEnabled(true);
        bond(device("00:11:22:33:44:66", "LABEL PRINTER", true));
        post(msg("label_scan", ",\"mode\":\"classic\""));
        String[] asked = awaitPermissionRequest(null);
        assertEquals("[android.permission.BLUETOOTH_SCAN, android.permission.BLUETOOTH_CONNECT]", Arrays.toString(asked));
        // A second action while the prompt is open is refused until the user makes a choice.
        assertEquals("请先完成蓝牙权限选择", error(msg("label_scan", ",\"mode\":\"classic\"")));
        // Cleared so the first reply afterwards is the resumed scan's reply.
        replies.clear();
        grantBluetooth();
        // Both results are PERMISSION_GRANTED, so the queued scan resumes and replies as scanning.
        answerPermissions(asked, new int[] {0, 0});
        BehindReleaseCheck.idleUntil(10_000, () -> !replies.isEmpty());
        assertEquals("scanning", new JSONObject(replies.get(0)).getJSONObject("data").getString("phase"));

        // Denying CONNECT makes the next connect ask again.
        shadowOf(activity.getApplication()).denyPermissions("android.permission.BLUETOOTH_CONNECT");
        Object first = shadowOf(activity).getLastRequestedPermission();
        post(msg("label_connect", ",\"device_id\":\"x\""));
        asked = awaitPermissionRequest(first);
        replies.clear();
        // A dialog dismissed without a choice answers with no results: that counts as denied.
        answerPermissions(new String[0], new int[0]);
        shadowOf(Looper.getMainLooper()).idle();
        // Label actions use the message asking the user to allow the permission in settings.
        assertEquals("未获得蓝牙权限，请在设置中允许", new JSONObject(replies.get(0)).getString("error"));

        // The printer page's own actions fall back with their own text.
        first = shadowOf(activity).getLastRequestedPermission();
        post(msg("connect", ",\"device_id\":\"x\""));
        asked = awaitPermissionRequest(first);
        replies.clear();
        // -1 is PERMISSION_DENIED, and the printer page's connect answers with its own retry
        // wording.
        answerPermissions(asked, new int[] {-1});
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("未获得蓝牙权限，请在系统设置中允许后重试", new JSONObject(replies.get(0)).getString("error"));

        controller.pause().stop().destroy();
        // Destroying the activity closes the bridge, shuts its connect executor down, closes the
        // printer manager, and clears the activity's reference to the bridge.
        assertTrue(bridge.closed && bridge.connectExecutor.isShutdown() && bridge.printerManager.closed);
        assertEquals(null, activity.labelPrinterBridge);
        replies.clear();
        // The handler still holds the closed bridge, yet a message posted now gets no reply.
        post(msg("label_status", ""));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(replies.isEmpty());
    }
}
