/*
 * Manages one Bluetooth printer link per bound scope: scanning, connecting, auto-connecting a
 * paired built-in printer, saving the chosen device in preferences, and writing encoded label
 * pages. Public state-changing methods lock on the manager. resetConnection increments generation,
 * and every scan, connect or timeout captures that value, so callbacks from a superseded attempt
 * are ignored. bindProduct must run first to set scope, because checkReady throws while scope is
 * empty or after close. openChannel packages a connected printer, the generation and the encoded
 * page into a LinkInfo, which write then sends without holding the manager's lock.
 */
package app.bridge;

import android.util.Log;

import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;

public final class PrinterConnectionManager {
    /**
     * Starts scans and connections; each returns a ConnectionCloser that resetConnection later
     * closes.
     */
    public final PrinterBinding transportFactory;
    /**
     * Keyed by address; connectDevice and selectDevice accept only addresses already present here.
     */
    public final LinkedHashMap<String, DeviceEntry> devices = new LinkedHashMap<>();
    public final SnapshotStore preferences;
    /**
     * A single thread runs the scan, connect and write timeout tasks.
     */
    public final ScheduledExecutorService scheduler =
            Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory(2));
    public long generation;
    /**
     * Set by autoConnect to the generation of its own attempt; -1 means the current attempt was
     * not started automatically.
     */
    public long pendingGeneration = -1;
    public ConnectionCloser connection;
    public boolean closed;
    public ScheduledFuture timeoutFuture;
    /**
     * Preference key under which the selected device is saved; empty until bindProduct runs.
     */
    public String scope = "";
    public String state = "idle";
    public String statusMessage = "未连接";
    public String connectedAddress = "";
    public String connectingAddress = "";
    public String selectedAddress = "";
    public String connectionType = "classic";
    public long lastFailureTime = -1L;
    public String lastFailure = "";

    /**
     * API 31 and above uses the Bluetooth runtime permissions, and scanning adds BLUETOOTH_SCAN.
     * Older versions need fine location only for scanning, so sdk 30 without location returns an
     * empty array.
     */
    public static String[] requiredPermissions(int sdkInt, boolean needLocation) {
        if (sdkInt >= 31) {
            return needLocation
                    ? new String[]{"android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT"}
                    : new String[]{"android.permission.BLUETOOTH_CONNECT"};
        }
        return needLocation
                ? new String[]{"android.permission.ACCESS_FINE_LOCATION"}
                : new String[0];
    }

    public PrinterConnectionManager(PrinterBinding transportFactory, SnapshotStore preferences) {
        this.transportFactory = transportFactory;
        this.preferences = preferences;
    }

    public final synchronized void cancel() {
        if (closed) throw new IllegalStateException("打印机页面已关闭");

        resetConnection();
        statusMessage = "已取消";
    }

    public final synchronized void clearSavedDevice() {
        checkReady();

        // commit is synchronous, so selectedAddress is cleared only after the write succeeded.
        if (!this.preferences.preferences.edit().putString(this.scope, "").commit()) {
            throw new IllegalStateException("常用设备未保存，请重试");
        }

        selectedAddress = "";
    }

    public final synchronized void connect(String address) {
        connectDevice(address, new AlwaysTrueSupplier());
    }

    /**
     * Not synchronized itself; connect and autoConnect call it while holding the manager's lock.
     */
    public final void connectDevice(String address, BooleanSupplier probe) {
        checkReady();
        DeviceEntry device = devices.get(address);
        if (device == null) {
            throw new IllegalArgumentException("请重新搜索并选择设备");
        }
        resetConnection();
        state = "connecting";
        connectingAddress = address;
        statusMessage = "正在连接…";
        // resetConnection has just incremented generation, so capturedGen identifies this attempt
        // alone.
        long capturedGen = generation;
        long requestStart = System.nanoTime();
        Log.i("ShopPrinterTiming", "connect start");
        try {
            ConnectionCloser closer = transportFactory.connect(device, new ConnectionWatchdog(this, capturedGen, probe, requestStart, address));
            // A watchdog callback during transportFactory.connect may already have failed or reset
            // this attempt. In that case the new closer is closed and not stored.
            if (capturedGen != generation) {
                closer.close();
                return;
            }
            connection = closer;
            // The 20-second timeout is armed only if no callback has already moved the state to
            // connected or error.
            if (state.equals("connecting")) {
                timeoutFuture = scheduler.schedule(new PrinterStateTask(this, capturedGen, 1), 20, TimeUnit.SECONDS);
            }
        } catch (Exception ex) {
            fail(capturedGen,
                    ex instanceof SecurityException
                            ? "未获得蓝牙权限，请在系统设置中允许"
                            : ex.getMessage() == null
                            ? "蓝牙操作失败，请检查设备"
                            : ex.getMessage()
            );
        }
    }

    public final synchronized void selectMacAddress(String macAddress) {
        checkReady();

        // Requires six colon-separated hex pairs in either case, e.g. "aa:bb:cc:dd:ee:ff", which
        // is uppercased before lookup.
        if (macAddress == null || !macAddress.matches("(?i)(?:[0-9a-f]{2}:){5}[0-9a-f]{2}")) {
            throw new IllegalArgumentException("默认打印机地址无效，请重新设置");
        }

        DeviceEntry device = transportFactory.connectDefaultPrinter(macAddress.toUpperCase(Locale.ROOT));

        if (!device.bonded || !device.type.equals("classic")) {
            throw new IllegalArgumentException("请先在手机上配对这台普通蓝牙打印机");
        }

        if (device.address.equals(connectedAddress) && state.equals("connected")) {
            return;
        }

        // An attempt that autoConnect started (pendingGeneration equals generation) is replaced by
        // a fresh connect; a manual attempt to the same address is kept.
        if (device.address.equals(connectingAddress) && state.equals("connecting") && pendingGeneration != generation) {
            return;
        }

        devices.put(device.address, device);
        connect(device.address);
    }

    public final synchronized void selectDevice(String address) {
        checkReady();
        DeviceEntry device = devices.get(address);
        if (device == null) {
            throw new IllegalArgumentException("请先选择搜索到的设备");
        }
        // Saved as "type:address", e.g. "classic:AA:BB:CC:DD:EE:FF"; bindProduct splits it at the
        // first colon.
        if (!preferences.preferences.edit().putString(scope, device.type + ":" + address).commit()) {
            throw new IllegalStateException("常用设备未保存，请重试");
        }
        selectedAddress = address;
        connectionType = device.type;
    }

    public final synchronized void startScan(String connectionType) {
        checkReady();
        if (!connectionType.equals("classic") && !connectionType.equals("ble")) {
            throw new IllegalArgumentException("请选择蓝牙连接方式");
        }
        resetConnection();

        devices.clear();
        state = "scanning";
        statusMessage = "正在搜索附近设备…";
        long scanGen = generation;

        try {
            ConnectionCloser scanCloser = transportFactory.startScan(connectionType, new SessionGuard(this, scanGen));
            if (scanGen != generation) {
                scanCloser.close();
                return;
            }
            connection = scanCloser;

            // If the scan is still running after 15 seconds, the task runs with this scan's
            // generation.
            timeoutFuture = scheduler.schedule(new PrinterStateTask(this, scanGen, 0), 15, TimeUnit.SECONDS);
        } catch (Exception ex) {
            fail(scanGen, ex instanceof SecurityException ? "未获得蓝牙权限，请在系统设置中允许" : ex.getMessage() == null ? "蓝牙操作失败，请检查设备" : ex.getMessage());
        }
    }

    public final synchronized void bindProduct(String ownerId, String resourceId) {
        if (closed) throw new IllegalStateException("打印机页面已关闭");
        if (ownerId.isEmpty() || resourceId.isEmpty()) throw new SecurityException("请先登录并选择商品数据库");
        // The length prefix keeps keys distinct: owner "ab" with resource "c" gives "2:abc", but
        // owner "a" with resource "bc" gives "1:abc".
        String key = ownerId.length() + ":" + ownerId + resourceId;

        if (!key.equals(scope)) {
            resetConnection();

            devices.clear();
            scope = key;

            String saved = preferences.preferences.getString(key, "");
            // For "ble:AA:BB:CC:DD:EE:FF", sep is 3, giving type ble and the full address. An
            // empty or colon-free value gives type classic, with the whole value as the address.
            int sep = saved.indexOf(':');
            connectionType = sep > 0 ? saved.substring(0, sep) : "classic";
            selectedAddress = sep > 0 ? saved.substring(sep + 1) : saved;
        }
    }

    public final synchronized String getConnectedAddress() {
        return connectedAddress;
    }

    public final synchronized String getLabelType() {
        if (!"connected".equals(state)) return "";
        ConnectionCloser c = connection;
        if (c instanceof BluetoothPrinter bt) {
            return bt.sunmiBuiltin ? "sunmi_builtin_58" : "standard_label";
        }
        return "";
    }

    public final synchronized void fail(long failGen, String message) {
        // Failures from a superseded generation change nothing.
        if (failGen != generation) return;

        resetConnection();
        state = "error";
        statusMessage = message;
    }

    /**
     * Unlike disconnect, this also clears scope, so checkReady throws until bindProduct runs
     * again.
     */
    public final synchronized void reset() {
        if (closed) return;

        resetConnection();
        scope = "";
        selectedAddress = "";
        devices.clear();
    }

    public final synchronized void disconnect() {
        if (closed) return;
        resetConnection();
    }

    public final synchronized void disconnectUnlessConnected() {
        if (closed) return;
        if (!state.equals("connected")) {
            resetConnection();
        }
    }

    public final synchronized String getState() {
        return state;
    }

    public final synchronized LinkInfo openChannel(LabelJob labelJob, String expectedAddress) throws IOException, JSONException {
        checkReady();
        if (!state.equals("connected") || !(connection instanceof BluetoothPrinter)) {
            throw new IllegalStateException("请连接普通蓝牙打印机；BLE 需经核实的机型通道");
        }

        // The profile's bluetooth_address is compared ignoring case.
        if (!expectedAddress.equalsIgnoreCase(labelJob.profile.getString("bluetooth_address"))) {
            throw new SecurityException("已连接打印机与所选打印设置不一致");
        }

        var bt = (BluetoothPrinter) connection;
        if (bt.closed || !bt.socket.isConnected()) {
            throw new IllegalStateException("蓝牙已断开，请重新连接");
        }
        // Encoding happens under the lock, and the LinkInfo records the generation current when
        // the channel opened.
        return new LinkInfo(bt, generation, labelJob.contentSha256, bt.encodePage(labelJob));
    }

    public final synchronized void autoConnect(DeviceEntry deviceEntry, String savedType, boolean pairedBluetoothAllowed, BooleanSupplier probe) {
        checkReady();
        // Runs only from idle or error, never over a scan or connection in progress.
        if (!state.equals("idle") && !state.equals("error")) return;

        // Only a bonded classic device named InnerPrinter (trimmed, any case) qualifies. An
        // "external" saved type blocks it, and "bluetooth" blocks it unless paired Bluetooth is
        // allowed.
        if (deviceEntry == null
                || !deviceEntry.bonded
                || !"classic".equals(deviceEntry.type)
                || !"InnerPrinter".equalsIgnoreCase(deviceEntry.name.trim())
                || "external".equals(savedType)
                || "bluetooth".equals(savedType) && !pairedBluetoothAllowed) return;

        // A saved selection must be this very device with classic type.
        if (!selectedAddress.isEmpty() && (!selectedAddress.equals(deviceEntry.address) || !"classic".equals(connectionType))) {
            return;
        }

        // For "none", the same device must also have been selected explicitly; an empty selection
        // stops here.
        if ("none".equals(savedType) && (!selectedAddress.equals(deviceEntry.address) || !"classic".equals(connectionType))) {
            return;
        }

        // Any other saved type, null included, stops here.
        if (!Arrays.asList("none", "bluetooth").contains(savedType)) return;

        devices.put(deviceEntry.address, deviceEntry);
        connectDevice(deviceEntry.address, probe);

        if (state.equals("connecting")) {
            // Marks this attempt as automatic so selectMacAddress may replace it.
            pendingGeneration = generation;
        }
    }

    public final void checkReady() {
        if (closed) throw new IllegalStateException("打印机页面已关闭");
        if (scope.isEmpty()) throw new SecurityException("请先登录并选择商品数据库");
    }

    /**
     * Generation is incremented first so callbacks from the connection being closed become stale.
     * The connection field is cleared before close, and close errors are ignored so the reset
     * always completes.
     */
    public final void resetConnection() {
        generation++;
        pendingGeneration = -1L;

        ConnectionCloser c = connection;
        connection = null;

        if (c != null) {
            try {
                c.close();
            } catch (Exception ignored) {
            }
        }

        Future pending = timeoutFuture;
        if (pending != null) {
            // The timeout is cancelled without interrupting a task that is already running.
            pending.cancel(false);
            timeoutFuture = null;
        }

        state = "idle";
        connectedAddress = "";
        connectingAddress = "";
        statusMessage = "未连接";
    }

    /**
     * Not synchronized, so the blocking write does not hold the manager's lock.
     */
    public final JSONObject write(LabelJob labelJob, Object linkObject, Task options) throws SettingsException {
        if (!(linkObject instanceof LinkInfo)) throw new SettingsException("打印通道未准备", false);

        var linkInfo = (LinkInfo) linkObject;

        var request = new BluetoothRequest(this, options, linkInfo, labelJob);

        try {
            request.execute();
        } catch (Exception ex) {
            throw new SettingsException(ex.getMessage(), false);
        }

        // Scheduled before the write and cancelled in the finally block, whether the write returns
        // or throws.
        Future timeoutFuture = scheduler.schedule(new TaskDispatcher(this, linkInfo, 7), 30, TimeUnit.SECONDS);
        long writeStart = System.nanoTime();

        JSONObject result;
        try {
            BluetoothPrinter targetPrinter = linkInfo.printer;
            byte[] data = linkInfo.data;
            boolean isSunmi = targetPrinter.sunmiBuiltin;

            if (isSunmi) {
                // Writes to the built-in printer are serialized on the shared BINDING_LOCK.
                synchronized (BackupSupport.BINDING_LOCK) {
                    result = targetPrinter.write(data, request);
                }
            } else {
                result = targetPrinter.write(data, request);
            }
        } finally {
            timeoutFuture.cancel(false);
            Log.i("ShopPrinterTiming", "transport write ms=" + TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - writeStart));
        }

        return result;
    }

}
