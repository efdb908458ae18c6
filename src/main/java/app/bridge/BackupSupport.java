/*
 * Static helpers for the app's native bridge. They read and validate the host configuration file
 * and bind the device to a store, both under FILE_LOCK. They also parse employee JSON strictly and
 * write it back out canonically, and check that a SQLite backup is at least as far along as the
 * current database. Other helpers encode and decode 1-bit PNG label rasters, turn rasters into
 * printer command bytes, and collect network and release-history details. Employee JSON flows from
 * parseEmployeeJsonBytes to parseEmployeeJson to readJsonValue, which calls quoteJsonString, and
 * toCanonicalJson reuses quoteJsonString. Most validators reject input by throwing
 * SecurityException or IllegalArgumentException, while compareBackupTables returns an empty set
 * instead.
 */
package app.bridge;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.AtomicFile;
import android.util.JsonReader;
import android.util.JsonToken;

import app.webmessage.JsonScanner;

import com.jalvalia.mobile.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BackupSupport {
    /**
     * Both readHostConfig and bindDevice synchronize on this monitor. Java monitors are reentrant,
     * so bindDevice can call readHostConfig while it already holds the lock.
     */
    public static final Object FILE_LOCK = new Object();
    public static final Object BINDING_LOCK = new Object();

    /**
     * Compares key sets exactly, so both extra and missing keys fail and order does not matter.
     * Repeated names in keys collapse into one. Example: {"a":1,"b":2} passes for ("a","b") and
     * fails for ("a").
     */
    public static boolean hasExactKeys(JSONObject value, String... keys) {
        HashSet<String> found = new HashSet<>();
        value.keys().forEachRemaining(found::add);
        return found.equals(new HashSet<>(Arrays.asList(keys)));
    }
    /**
     * Null build fields become empty strings. The model is uppercased with Locale.ROOT, so the
     * pattern test does not depend on the device's language setting.
     */
    public static boolean isSunmiDevice() {
        String maker = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.trim();
        String model = Build.MODEL == null ? "" : Build.MODEL.trim().toUpperCase(Locale.ROOT);
        return "SUNMI".equalsIgnoreCase(maker) && model.matches("");
    }
    /**
     * True only when the printer is bonded, the device passes the same manufacturer and model test
     * as isSunmiDevice, the name is exactly "InnerPrinter" (case-sensitive), and the address
     * equals a fixed value ignoring case.
     */
    public static boolean isInnerPrinter(String name, String address, boolean bonded) {
        String maker = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.trim();
        String model = Build.MODEL;
        return bonded && "SUNMI".equalsIgnoreCase(maker) && model != null && model.trim().toUpperCase(Locale.ROOT).matches("") && "InnerPrinter".equals(name) && "".equalsIgnoreCase(address);
    }
    public static byte[] encodeMonochromePng(byte[] bits, int width, int height) throws IOException {
        // Rows are packed 8 pixels per byte, rounded up: width 10 gives 2 bytes per row.
        int rowBytes = (width + 7) / 8;
        // The pixel count is multiplied in long so that large dimensions cannot overflow int
        // before the 8,000,000 cap is applied. The buffer must be exactly rowBytes × height bytes,
        // so a 10×3 image needs 6 bytes.
        if (width < 1 || height < 1 || ((long) width * height) > 8_000_000L || bits.length != rowBytes * height) {
            throw new SecurityException("本机单色栅格尺寸无效");
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[]{});
        // The 13-byte header payload holds width, height, bit depth 1, colour type 0 (greyscale),
        // and compression, filter and interlace methods all 0, which is the layout
        // decodeMonochromePng later insists on.
        writePngChunk(png, "", ByteBuffer.allocate(13).putInt(width).putInt(height).put((byte) 1).put((byte) 0).put((byte) 0).put((byte) 0).put((byte) 0).array());
        ByteArrayOutputStream compressed = new ByteArrayOutputStream();
        // try-with-resources closes the deflater, which finishes the zlib stream.
        // compressed.toByteArray() is read only after that, so it never sees a truncated stream.
        try (DeflaterOutputStream deflate = new DeflaterOutputStream(compressed)) {
            for (int row = 0; row < height; row++) {
                // Each scanline starts with filter byte 0 (None), so the packed bits are stored
                // unchanged.
                deflate.write(0);
                deflate.write(bits, row * rowBytes, rowBytes);
            }
        }
        writePngChunk(png, "IDAT", compressed.toByteArray());
        writePngChunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }
    /**
     * Chunk layout is a 4-byte big-endian length (ByteBuffer's default order), the type, the data,
     * then a CRC32 over type and data but not length. The int cast keeps the CRC's low 32 bits.
     */
    public static void writePngChunk(ByteArrayOutputStream png, String type, byte[] data) throws IOException {
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        png.write(java.nio.ByteBuffer.allocate(4).putInt(data.length).array());
        png.write(typeBytes);
        png.write(data);
        java.util.zip.CRC32 crc = new java.util.zip.CRC32();
        crc.update(typeBytes);
        crc.update(data);
        png.write(java.nio.ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
    public static long requireVersion(String field, JSONObject object) {
        Object value = object.opt(field);
        // Only Integer or Long values of at least 1 pass. A JSON 2.0 parsed as Double, a numeric
        // string, or 0 all reach the throw.
        if ((value instanceof Integer || value instanceof Long) && ((Number) value).longValue() >= 1L) return ((Number) value).longValue();
        throw new SecurityException("员工资料版本无效");
    }
    public static String requireNonEmptyString(String field, JSONObject object) {
        Object value = object.opt(field);
        // Only emptiness is checked, so a whitespace-only value such as " " is accepted.
        if (value instanceof String && !((String) value).isEmpty()) return (String) value;
        throw new SecurityException("" + field);
    }
    public static void validateHostConfig(JSONObject config) throws URISyntaxException, JSONException {
        // schema must be an Integer exactly equal to 1, so 1.0 held as a Double fails even though
        // getInt would read it as 1.
        if (!(config.opt("schema") instanceof Integer)
                || config.getInt("schema") != 1
                || config.optString("host_id").isEmpty()
                || config.optString("store_id").isEmpty()) {
            throw new SecurityException("原主机配置版本或身份不兼容，保留原件");
        }
        // The client object is discarded, so only its constructor's checks and exceptions matter.
        // getString throws JSONException if origin is missing.
        new SecureHttpClient(config.getString("origin"), config.optString(""));
    }
    public static JSONObject readHostConfig(File file) throws IOException, URISyntaxException, JSONException {
        synchronized (FILE_LOCK) {
            // The primary file is size-checked before it is read, so an oversized file never gets
            // loaded. A parse failure is tolerated only when the backup path exists, because the
            // backup is then validated and AtomicFile decides what is read.
            if (file.exists()) {
                if (file.length() > 16_384L) throw new SecurityException("主机配置过大");
                try {
                    validateHostConfig(new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)));
                } catch (JSONException error) {
                    if (!new File(file.getPath() + "").exists()) throw error;
                }
            }
            // The backup is validated independently, so a corrupt backup stops the read even when
            // the primary file is sound.
            File backup = new File(file.getPath() + "");
            if (backup.exists()) {
                if (backup.length() > 16_384L) throw new SecurityException("原主机配置备份过大，保留原件");
                validateHostConfig(new JSONObject(new String(Files.readAllBytes(backup.toPath()), StandardCharsets.UTF_8)));
            }
            // AtomicFile.readFully throws an IOException when nothing can be opened. The size cap
            // is applied again to the bytes actually returned, because those may differ from the
            // file checked above.
            byte[] bytes = new AtomicFile(file).readFully();
            if (bytes.length > 16_384) throw new SecurityException("主机配置过大");
            JSONObject config = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
            validateHostConfig(config);
            return config;
        }
    }
    public static String bindDevice(Context context, JSONObject config, String store, String code) throws IOException, URISyntaxException, JSONException {
        synchronized (FILE_LOCK) {
            // Re-reading inside the same lock means the comparison below uses the file as it is
            // now, not a copy the caller loaded earlier.
            JSONObject current = readHostConfig(new File(context.getFilesDir(), "native-host-v1.json"));
            // The caller's config must match the stored one textually, and the requested store
            // must be the configured store_id.
            if (!current.toString().equals(config.toString()) || !store.equals(current.getString("store_id"))) throw new SecurityException("原主机配置已变化，请重新打开员工入口");
            SharedPreferences preferences = context.getSharedPreferences("native-device-binding-v1", Context.MODE_PRIVATE);
            String bound = preferences.getString("store", null);
            String intent = preferences.getString("pair_intent", null);
            // Rules: once a store is recorded, only that store may bind. Once a pairing intent
            // exists, only the same code may repeat the call. Example: a first call with (S1,
            // "123") stores a new UUID. Repeating (S1, "123") returns that same UUID, while (S1,
            // "999") or (S2, "123") is rejected.
            if (bound != null && !store.equals(bound)) throw new SecurityException("原设备属于另一门店，请核对恢复材料");
            if (intent != null && !code.equals(preferences.getString("pair_code", null))) throw new SecurityException("");

            if (intent == null) intent = UUID.randomUUID().toString();
            // commit() writes synchronously and reports failure, so the intent is returned only
            // after store, code and intent are all persisted together.
            if (!preferences.edit().putString("store", store).putString("pair_code", code).putString("pair_intent", intent).commit()) throw new SecurityException("");
            return intent;
        }
    }
    public static JSONObject buildNetworkInfo(Context context, ConnectivityManager connectivity, Network activeNetwork, NetworkCapabilities activeCapabilities) throws JSONException {
        JSONObject result = new JSONObject();
        // Transport and internet flags come from the capabilities the caller supplied. The
        // active_* fields are re-queried from ConnectivityManager, so the two sets can disagree
        // when the default network has changed.
        String transport = transportName(activeCapabilities);
        result.put("transport", transport);
        result.put("internet", activeCapabilities != null && activeCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET));
        result.put("internet_validated", activeCapabilities != null && activeCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED));
        Network currentNetwork = connectivity.getActiveNetwork();
        NetworkCapabilities currentCapabilities = currentNetwork == null ? null : connectivity.getNetworkCapabilities(currentNetwork);
        // "offline" means there is no active network. "unknown" covers missing capabilities and
        // unlisted transports.
        result.put("active_transport", currentNetwork == null ? "offline" : transportName(currentCapabilities));
        result.put("active_internet_validated", currentCapabilities != null && currentCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED));

        // Wi-Fi details are gathered only for the supplied transport. Each lookup has its own try,
        // so an SSID failure does not lose the IP address. Empty values are left out rather than
        // written as "".
        if ("wifi".equals(transport)) {
            String ssid = "";
            String ipAddress = "";
            try {
                WifiManager manager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                android.net.wifi.WifiInfo info = manager == null ? null : manager.getConnectionInfo();
                String value = info == null ? "" : String.valueOf(info.getSSID());
                // The platform's placeholder for an unavailable SSID is dropped, and the quotes
                // around plain-text SSIDs are removed: "\"Shop\"" becomes Shop.
                if ("<unknown ssid>".equals(value)) value = "";
                else if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) value = value.substring(1, value.length() - 1);
                ssid = value;
            } catch (Exception ignored) {
            }
            try {
                LinkProperties properties = connectivity.getLinkProperties(activeNetwork);
                if (properties != null) {
                    for (LinkAddress linkAddress : properties.getLinkAddresses()) {
                        InetAddress address = linkAddress.getAddress();
                        // Takes the first non-loopback IPv4 address of the supplied network; IPv6
                        // addresses are skipped.
                        if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                            ipAddress = address.getHostAddress();
                            break;
                        }
                    }
                }
            } catch (Exception ignored) {
            }
            if (!ssid.isEmpty()) result.put("ssid", ssid);
            if (!ipAddress.isEmpty()) result.put("wifi_ip", ipAddress);
        }
        return result;
    }
    public static String transportName(NetworkCapabilities capabilities) {
        // Order matters: capabilities with both Wi-Fi and cellular transports report "wifi", and
        // any transport not listed here reports "unknown".
        if (capabilities == null) return "unknown";
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return "wifi";
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) return "cellular";
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) return "ethernet";
        return "unknown";
    }
    public static String toHexString(byte[] bytes) {
        StringBuilder result = new StringBuilder();
        // Appends one formatted piece per byte, in array order. Locale.ROOT keeps the output the
        // same whatever the device locale.
        for (byte value : bytes) result.append(String.format(Locale.ROOT, "", value));
        return result.toString();
    }
    public static String sha256Hex(String value) throws NoSuchAlgorithmException {
        // Hashes the UTF-8 bytes of the string, not the platform default encoding, so the digest
        // is stable across devices.
        return toHexString(MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8)));
    }
    public static JSONArray limitStrings(JSONArray input) {
        JSONArray output = new JSONArray();
        if (input == null) return output;
        // Keeps at most 20 entries, each trimmed, non-empty and cut to 1000 chars. Non-strings and
        // blanks are skipped without counting toward 20. Null input yields an empty array.
        for (int index = 0; index < input.length() && output.length() < 20; index++) {
            Object value = input.opt(index);
            if (!(value instanceof String)) continue;
            String text = ((String) value).trim();
            if (!text.isEmpty()) output.put(text.substring(0, Math.min(1000, text.length())));
        }
        return output;
    }
    public static JSONObject validateDeviceProof(JSONObject proof) throws JSONException {
        // Requires exactly four keys, schema Integer/Long 1, platform exactly "android", and both
        // hash strings non-empty and matching their patterns. Any failure gives the same message.
        if (proof == null || !hasExactKeys(proof, "schema", "platform", "android_id_hash", "app_scope_hash") || requireVersion("schema", proof) != 1 || !"android".equals(proof.opt("platform")) || !requireNonEmptyString("android_id_hash", proof).matches("") || !requireNonEmptyString("app_scope_hash", proof).matches("")) {
            throw new SecurityException("员工设备证据无效，原资料已保留");
        }
        // Rebuilding from text returns a new object, so later edits by the caller do not touch the
        // proof that was passed in.
        return new JSONObject(proof.toString());
    }
    public static ArrayList<String> readStringList(JSONArray source) {
        // LinkedHashSet drops duplicates but keeps first-seen order: [" a","b","a",""] becomes [a,
        // b].
        LinkedHashSet<String> values = new LinkedHashSet<>();
        if (source != null) {
            for (int index = 0; index < source.length(); index++) {
                Object value = source.opt(index);
                if (value instanceof String && !((String) value).trim().isEmpty()) values.add(((String) value).trim());
            }
        }
        return new ArrayList<>(values);
    }
    public static ArrayList<VersionInfo> collectReleaseHistory(JSONObject config) {
        int currentVersionCode = config.optInt("version_code", 0);
        // Nothing is reported unless the current version_code is above 1032048. Missing or
        // non-numeric codes count as 0.
        if (currentVersionCode <= 1032048) return new ArrayList<>();
        TreeMap<Integer, VersionInfo> history = new TreeMap<>();
        JSONArray source = config.optJSONArray("release_history");
        if (source != null) {
            for (int index = 0; index < source.length(); index++) {
                JSONObject version = source.optJSONObject(index);
                if (version == null) continue;
                int code = version.optInt("version_code", 0);
                // Only codes in (1032048, current] are kept. When a code repeats, a later entry
                // replaces an earlier one only if the earlier one had no notes.
                if (code > 1032048 && code <= currentVersionCode && (!history.containsKey(code) || history.get(code).releaseNotes.isEmpty())) {
                    history.put(code, new VersionInfo(code, version.optString("version_name", ""), readStringList(version.optJSONArray("release_notes"))));
                }
            }
        }
        // The current version always appears, taken from the top-level fields when history lacks
        // it or has it without notes. Example: current 1032050 with history [1032049, 1032051]
        // returns [1032049, 1032050] in ascending TreeMap order.
        if (!history.containsKey(currentVersionCode) || history.get(currentVersionCode).releaseNotes.isEmpty()) {
            history.put(currentVersionCode, new VersionInfo(currentVersionCode, config.optString("version_name", ""), readStringList(config.optJSONArray("release_notes"))));
        }
        return new ArrayList<>(history.values());
    }


    public static JSONObject fetchAccountInfo(String path, String cookie) throws IOException, JSONException {
        URL origin = new URL("https://store.example/");
        // The protocol and host are re-checked on the parsed URL before any connection is opened.
        if (!"https".equals(origin.getProtocol()) || !"store.example".equals(origin.getHost())) throw new SecurityException("官方账号核验地址无效");
        HttpsURLConnection connection = (HttpsURLConnection) new URL(origin, path).openConnection();
        try {
            connection.setConnectTimeout(8_000);
            connection.setReadTimeout(12_000);
            // Redirects are not followed, so any 3xx response fails the 200 check below instead of
            // being sent elsewhere with the cookie.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("Cookie", cookie);
            connection.setRequestProperty("User-Agent", "StoreAndroid/1.32.48");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Cache-Control", "no-cache");
            if (connection.getResponseCode() != 200) throw new SecurityException("无法核验备份所属账号，原文件已保留");
            try (InputStream stream = connection.getInputStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192];
                for (int count; (count = stream.read(buffer)) != -1;) {
                    // The size check runs before each write, so the body never grows past
                    // 2,097,152 bytes (2 MiB) in memory.
                    if (output.size() + count > 2_097_152) throw new SecurityException("");
                    output.write(buffer, 0, count);
                }
                // The body is decoded as UTF-8. A response that is not a JSON object throws
                // JSONException.
                return new JSONObject(output.toString(StandardCharsets.UTF_8.name()));
            }
        } finally {
            // disconnect runs in finally, so the connection is released on every exit path,
            // including the exceptions thrown above.
            connection.disconnect();
        }
    }
    public static HashSet<String> collectOwnedDatabaseNames(String cookie) throws IOException, JSONException {
        if (cookie == null || cookie.isEmpty()) {
            throw new SecurityException("请联网登录该备份所属的店主账号后再删除");
        }
        // Both requests carry the same cookie. The checks below use their combined answers, so a
        // failure in either throws before any name is collected.
        JSONObject auth = fetchAccountInfo("/api/auth/status", cookie);
        JSONObject databases = fetchAccountInfo("/api/platform/databases", cookie);
        JSONObject user = auth.optJSONObject("current_user");
        JSONObject capabilities = user == null ? null : user.optJSONObject("capabilities");
        // The user must be authenticated, approved, have a non-empty identifier, and hold either
        // the database_owner or the platform_admin capability.
        if (!auth.optBoolean("authenticated") || user == null || !"approved".equals(user.optString("status")) || user.optString("").isEmpty() || capabilities == null || (!capabilities.optBoolean("database_owner") && !capabilities.optBoolean("platform_admin"))) {
            throw new SecurityException("请联网登录该备份所属的店主账号后再删除");
        }
        HashSet<String> names = new HashSet<>();
        JSONArray serverDatabases = databases.optJSONArray("databases");
        if (serverDatabases != null) {
            for (int index = 0; index < serverDatabases.length(); index++) {
                JSONObject item = serverDatabases.getJSONObject(index);
                // Only databases whose owner_user_id equals the signed-in user's identifier and
                // whose name field is non-empty are returned. A non-object entry makes
                // getJSONObject throw.
                if (user.getString("").equals(item.optString("owner_user_id")) && !item.optString("").isEmpty()) {
                    names.add(item.getString(""));
                }
            }
        }
        return names;
    }

    public static String formatDecimal(double value) {
        // valueOf goes through Double.toString, so 2.50 prints "2.5". stripTrailingZeros turns
        // 100.0 into 1E+2, which toPlainString prints as "100".
        BigDecimal number = BigDecimal.valueOf(value);
        // Zero is rebuilt with scale 0, so 0.0 and -0.0 both print "0" instead of "0.0".
        if (number.signum() == 0) number = new BigDecimal(BigInteger.ZERO, 0);
        else number = number.stripTrailingZeros();
        return number.toPlainString();
    }
    /**
     * Besides escaping, this method rejects lone surrogates: a high surrogate must be followed by
     * a low one, and the pair is copied unescaped. readJsonValue calls it only for this check.
     */
    public static String quoteJsonString(String value) {
        StringBuilder result = new StringBuilder("\"");
        for (int index = 0; index < value.length(); index++) {
            char item = value.charAt(index);
            switch (item) {
                case '\\': result.append("\\\\"); break;
                case '"': result.append("\\\""); break;
                case '\b': result.append(""); break;
                case '\f': result.append(""); break;
                case '\n': result.append(""); break;
                case '\r': result.append(""); break;
                case '\t': result.append(""); break;
                default:
                    // Control characters below 0x20 that have no named escape above are written
                    // with a numeric format.
                    if (item < 0x20) {
                        result.append(String.format(Locale.ROOT, "", (int) item));
                    } else if (Character.isHighSurrogate(item)) {
                        int next = index + 1;
                        if (next < value.length() && Character.isLowSurrogate(value.charAt(next))) {
                            result.append(item).append(value.charAt(next));
                            // The index is advanced past the low surrogate, so it is not examined
                            // again as a lone surrogate.
                            index = next;
                        } else {
                            throw new SecurityException("员工文本编码无效");
                        }
                    } else if (Character.isLowSurrogate(item)) {
                        throw new SecurityException("员工文本编码无效");
                    } else {
                        result.append(item);
                    }
                    break;
            }
        }
        return result.append('"').toString();
    }
    public static Object readJsonValue(JsonReader reader, int depth) throws IOException, JSONException {
        // The top-level value is depth 0, so containers nested more than 32 levels below it are
        // rejected. This also bounds recursion.
        if (depth > 32) throw new SecurityException("员工数据层级过多");
        JsonToken token = reader.peek();
        switch (token) {
            case BEGIN_OBJECT: {
                JSONObject result = new JSONObject();
                HashSet<String> keys = new HashSet<>();
                reader.beginObject();
                while (reader.hasNext()) {
                    String key = reader.nextName();
                    // The quoted result is discarded; the call only makes unpaired surrogates in
                    // keys throw.
                    quoteJsonString(key);
                    // Duplicate keys are rejected, because JSONObject.put would otherwise keep
                    // only the last value without notice.
                    if (!keys.add(key)) throw new SecurityException();
                    result.put(key, readJsonValue(reader, depth + 1));
                }
                reader.endObject();
                return result;
            }
            case BEGIN_ARRAY: {
                JSONArray result = new JSONArray();
                reader.beginArray();
                while (reader.hasNext()) result.put(readJsonValue(reader, depth + 1));
                reader.endArray();
                return result;
            }
            case STRING: {
                String value = reader.nextString();
                quoteJsonString(value);
                return value;
            }
            case BOOLEAN:
                return reader.nextBoolean();
            case NULL:
                reader.nextNull();
                return JSONObject.NULL;
            case NUMBER:
                // The raw number text is read so it can be pattern-checked and classified before
                // any conversion.
                String number = reader.nextString();
                if (!number.matches("")) {
                    throw new SecurityException();
                }
                if (number.indexOf('.') >= 0 || number.indexOf('e') >= 0 || number.indexOf('E') >= 0) {
                    double value = Double.parseDouble(number);
                    // Decimal or exponent forms become double and must be finite: 1e999 parses to
                    // Infinity and is rejected.
                    if (!Double.isFinite(value)) throw new SecurityException();
                    return value;
                } else {
                    long value = Long.parseLong(number);
                    // Integers that fit narrow to Integer and larger ones stay Long, so
                    // requireVersion's instanceof checks see 5 as Integer and 3000000000 as Long.
                    // Past 64 bits, parseLong throws and the caller wraps the error.
                    return value >= Integer.MIN_VALUE && value <= Integer.MAX_VALUE ? (int) value : value;
                }
            default:
                throw new SecurityException();
        }
    }
    public static JSONObject parseEmployeeJsonBytes(byte[] bytes) {
        try {
            // REPORT makes malformed UTF-8 throw instead of being replaced with U+FFFD, so invalid
            // bytes can never reach the parser as substitute characters.
            CharsetDecoder decoder = StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT);
            return parseEmployeeJson(decoder.decode(ByteBuffer.wrap(bytes)).toString());
        } catch (Exception error) {
            throw new SecurityException("员工数据格式无效，原资料已保留", error);
        }
    }
    public static JSONObject parseEmployeeJson(String source) {
        try (JsonReader reader = new JsonReader(new StringReader(source))) {
            // JsonScanner must accept the whole text before JsonReader parses it, so both checks
            // must pass.
            new JsonScanner(1, source).validate();
            reader.setLenient(false);
            Object value = readJsonValue(reader, 0);
            // The top level must be an object with nothing after it. Text such as "{}{}" or a bare
            // array ends up wrapped as SecurityException.
            if (!(value instanceof JSONObject) || reader.peek() != JsonToken.END_DOCUMENT) throw new SecurityException();
            return (JSONObject) value;
        } catch (Exception error) {
            throw new SecurityException("员工数据格式无效，原资料已保留", error);
        }
    }
    public static SelectionWebView createEmployeeWebView(MainActivity activity, String accountId) {
        if (!app.boundary.FeatureFlags.isFeatureSupported("MULTI_PROFILE") || !DeviceBindingBridge.isMultiProfileSupported()) throw new SecurityException("此 WebView 不支持独立店内人员入口，请更新 Android System WebView。原资料已保留。");
        if (accountId != null && !accountId.isEmpty()) PrinterBinding.validateAccount(accountId);
        SelectionWebView webView = new SelectionWebView(activity);
        // A null account uses one fixed shared profile. An empty account gets a new random profile
        // on every call, so each entry is isolated. Any other account gets its own named profile,
        // but only after validateAccount has accepted it.
        String profileName = accountId == null ? "jalvalia-employee-v1" : accountId.isEmpty() ? "jalvalia-employee-entry-v1-" + UUID.randomUUID() : "jalvalia-employee-account-v1-" + accountId;
        try {
            WeakHashMap<?, ?> providers = app.webmessage.WebViewCompat.peers;
            if (!app.boundary.FeatureFlags.MULTI_PROFILE.isSupported()) {
                throw app.boundary.FeatureFlags.unsupported();
            }
            app.webmessage.WebViewCompat.getPeer(webView).provider.setProfile(profileName);
        } catch (RuntimeException error) {
            webView.destroy();
            throw new SecurityException("", error);
        }
        return webView;
    }
    // Returns the resources whose backup copy is at least as far along as the current database; empty when anything looks unsafe.
    public static Set<String> compareBackupTables(File currentDatabase, File backupDatabase, boolean preferWal) {
        if (!currentDatabase.isFile() || !backupDatabase.isFile()) return Collections.emptySet();
        File[] files = {currentDatabase, backupDatabase};
        // For each database, any sidecar that exists must be a regular, non-symlink file whose
        // canonical path equals its absolute path, which also catches symlinked parent
        // directories. NOFOLLOW_LINKS counts a dangling link as existing.
        for (File file : files) for (String suffix : new String[]{"", "", ""}) {
            File sidecar = new File(file.getPath() + suffix);
            try {
                if (Files.exists(sidecar.toPath(), java.nio.file.LinkOption.NOFOLLOW_LINKS) && (Files.isSymbolicLink(sidecar.toPath()) || !sidecar.isFile() || !sidecar.getCanonicalFile().equals(sidecar.getAbsoluteFile()))) return Collections.emptySet();
            } catch (Exception error) {
                return Collections.emptySet();
            }
        }
        for (String suffix : new String[]{"", "-journal"}) {
            // File.length is 0 for a missing file, so only a non-empty sidecar of the current
            // database, such as a rollback journal left by an unfinished transaction, aborts the
            // comparison.
            if (new File(currentDatabase.getPath() + suffix).length() > 0L) return Collections.emptySet();
        }
        // Both databases open read-only. NO_LOCALIZED_COLLATORS lets a database open without
        // locale metadata.
        try (SQLiteDatabase current = SQLiteDatabase.openDatabase(currentDatabase.getPath(), null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS); SQLiteDatabase backup = SQLiteDatabase.openDatabase(backupDatabase.getPath(), null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS)) {
            HashMap<String, long[]> currentMeta = readBackupMeta(current);
            HashMap<String, long[]> backupMeta = readBackupMeta(backup);
            // Every resource in the current database must exist in the backup with a cursor no
            // lower. Example: current {a:5} with backup {a:7, b:1} passes and returns {a}, while
            // backup {a:4} returns empty. Item counts are not compared across the two databases.
            for (Map.Entry<String, long[]> item : currentMeta.entrySet()) if (!backupMeta.containsKey(item.getKey()) || backupMeta.get(item.getKey())[0] < item.getValue()[0]) return Collections.emptySet();
            // The integrity check is run only when preferWal is set. The result always lists the
            // current database's resources, never backup-only ones.
            return preferWal && (!passesQuickCheck(current) || !passesQuickCheck(backup)) ? Collections.emptySet() : new HashSet<>(currentMeta.keySet());
        } catch (Exception error) {
            return Collections.emptySet();
        }
    }
    public static boolean passesQuickCheck(SQLiteDatabase database) {
        try (Cursor result = database.rawQuery("PRAGMA quick_check", null)) {
            // quick_check reports each problem as its own row, so exactly one row matching the
            // expected text is required.
            return result.moveToFirst() && "".equals(result.getString(0)) && !result.moveToNext();
        }
    }
    // Maps each resource to {cursor, item_count}; throws if the schema, outbox or counts do not check out.
    public static HashMap<String, long[]> readBackupMeta(SQLiteDatabase database) {
        HashSet<String> tables = new HashSet<>();
        // Lists user tables, leaving out SQLite's internal sqlite_* tables.
        try (Cursor result = database.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name NOT GLOB 'sqlite_*'", null)) {
            while (result.moveToNext()) tables.add(result.getString(0));
        }
        // The four required tables must exist, and the only extra table allowed is
        // android_metadata.
        if (!tables.containsAll(Arrays.asList("products", "meta", "pending", "pending_events"))
                || !new HashSet<>(Arrays.asList("products", "meta", "pending", "pending_events", "android_metadata")).containsAll(tables)) throw new IllegalArgumentException("");
        try (Cursor outbox = database.rawQuery("SELECT (SELECT COUNT(*) FROM pending)+(SELECT COUNT(*) FROM pending_events)", null)) {
            // Queued pending rows in either table mean unsent changes, so such a database is
            // refused.
            if (!outbox.moveToFirst() || outbox.getLong(0) != 0) throw new IllegalArgumentException("备份尚未完成");
        }
        HashMap<String, long[]> meta = new HashMap<>();
        try (Cursor result = database.rawQuery("SELECT resource,cursor,complete,last_success,item_count FROM meta", null)) {
            while (result.moveToNext()) {
                String resource = result.getString(0);
                long cursor = result.getLong(1);
                long itemCount = result.getLong(4);
                // Each meta row needs a non-empty resource of at most 160 chars, non-negative
                // cursor and count, complete exactly 1, and a non-empty last_success. Because of
                // short-circuit order, put runs only after those checks, and a non-null return
                // marks a duplicate resource.
                if (resource == null || resource.isEmpty() || resource.length() > 160 || cursor < 0 || itemCount < 0
                        || result.getInt(2) != 1 || result.isNull(3) || result.getString(3).isEmpty()
                        || meta.put(resource, new long[]{cursor, itemCount}) != null) throw new IllegalArgumentException("");
                try (Cursor count = database.rawQuery("SELECT COUNT(*) FROM products WHERE resource=?", new String[]{resource})) {
                    // The number of product rows for each resource must equal its recorded
                    // item_count.
                    if (!count.moveToFirst() || count.getLong(0) != itemCount) throw new IllegalArgumentException("商品数量不一致");
                }
            }
        }
        if (meta.isEmpty()) throw new IllegalArgumentException("备份来源未核实");
        // Products with a null or empty resource, or one missing from meta, make the whole
        // database unusable.
        try (Cursor orphan = database.rawQuery("SELECT COUNT(*) FROM products p LEFT JOIN meta m ON p.resource=m.resource WHERE m.resource IS NULL OR p.resource IS NULL OR p.resource=''", null)) {
            if (!orphan.moveToFirst() || orphan.getLong(0) != 0) throw new IllegalArgumentException("存在未核实来源的商品资料");
        }
        return meta;
    }
    /**
     * Each row is a triple of key, display label and explanatory text.
     */
    public static final String[][] CACHE_CATEGORIES = {
            {"http_cache", "页面与图片缓存", ""},
            {"offline_cache", "离线页面与资源", "网页为离线加载保留的资源及索引，不能仅凭文件名判断是否仍在使用。"},
            {"web_database", "", "网页保存在本机的数据库；只统计文件大小，不读取业务记录。"},
            {"local_storage", "网页本地设置与数据", "网页保留的设置和本地状态，可能含业务数据。"},
            {"session_storage", "网页会话数据", "网页当前或恢复会话使用的本地状态。"},
            {"login", "登录会话资料", ""},
            {"compiled_cache", "", "程序或网页生成的代码、脚本及图形缓存。"},
            {"", "", ""},
            {"file_storage", "网页文件存储", "网页保存的文件与二进制数据，仅统计大小。"},
            {"image_cache", "图片缓存文件", ""},
            {"other", "", "暂未识别具体用途，显示原文件位置供核对。"}
    };
    // Decodes a 1-bit PNG of the given size into packed rows of (width + 7) / 8 bytes.
    public static byte[] decodeMonochromePng(byte[] png, int width, int height) {
        try {
            // 33 bytes is the minimum: an 8-byte signature plus a 25-byte header chunk (12 bytes
            // of framing and 13 of data). The pixel and file-size caps bound the memory allocated
            // later.
            if (width < 1 || height < 1 || (long) width * height > 8_000_000L
                    || png.length > 1_500_000 || png.length < 33
                    || !Arrays.equals(Arrays.copyOf(png, 8), new byte[]{})) throw new IllegalArgumentException();
            ByteArrayOutputStream compressed = new ByteArrayOutputStream();
            boolean header = false;
            boolean last = false;
            boolean compressedData = false;
            int offset = 8;
            for (; offset < png.length; ) {
                if (png.length - offset < 12) throw new IllegalArgumentException();
                int length = java.nio.ByteBuffer.wrap(png, offset, 4).getInt();
                // The length is compared against the remaining space instead of adding offset +
                // length + 12, so a huge length cannot overflow int and slip past the check.
                if (length < 0 || length > png.length - offset - 12) throw new IllegalArgumentException();
                String type = new String(png, offset + 4, 4, StandardCharsets.US_ASCII);
                java.util.zip.CRC32 crc = new java.util.zip.CRC32();
                // The CRC covers the type and data, and is compared with the stored big-endian
                // value.
                crc.update(png, offset + 4, length + 4);
                if ((int) crc.getValue() != java.nio.ByteBuffer.wrap(png, offset + 8 + length, 4).getInt()) throw new IllegalArgumentException();
                if (!header && !"".equals(type)) throw new IllegalArgumentException();
                if ("".equals(type)) {
                    java.nio.ByteBuffer data = java.nio.ByteBuffer.wrap(png, offset + 8, 13);
                    if (header || length != 13 || data.getInt() != width || data.getInt() != height || png[offset + 16] != 1 || png[offset + 17] != 0 || png[offset + 18] != 0 || png[offset + 19] != 0 || png[offset + 20] != 0) throw new IllegalArgumentException();
                    header = true;
                } else if ("IDAT".equals(type)) {
                    // Data chunks are concatenated in file order, because they form one zlib
                    // stream together.
                    compressed.write(png, offset + 8, length);
                    compressedData = true;
                } else if ("IEND".equals(type)) {
                    if (length != 0 || !compressedData) throw new IllegalArgumentException(); else {
                        last = true;
                        // The offset moves past IEND before the break, so the check below can
                        // reject any bytes after it.
                        offset += 12;
                        break;
                    }
                } else if (Character.isUpperCase(type.charAt(0))) {
                    throw new IllegalArgumentException();
                }
                offset += length + 12;
            }
            if (!last || offset != png.length) throw new IllegalArgumentException();
            int rowBytes = (width + 7) / 8;
            // Each decompressed row is one filter byte plus the packed bits: width 10, height 2
            // needs 2 × 3 = 6 bytes.
            int inputRowBytes = rowBytes + 1;
            byte[] input = new byte[inputRowBytes * height];
            Inflater inflater = new Inflater();
            try {
                inflater.setInput(compressed.toByteArray());
                int filled = 0;
                while (filled < input.length && !inflater.finished()) {
                    int produced = inflater.inflate(input, filled, input.length - filled);
                    // Producing nothing before the buffer is full means the stream is truncated or
                    // needs a dictionary, and either is rejected.
                    if (produced == 0) throw new IllegalArgumentException();
                    filled += produced;
                }
                // The stream must fill the buffer exactly, end there, and leave no unused input.
                // Longer or trailing data is refused.
                if (filled != input.length || inflater.inflate(new byte[1]) != 0 || !inflater.finished() || inflater.getRemaining() != 0) throw new IllegalArgumentException();
            } finally {
                inflater.end();
            }
            byte[] output = new byte[rowBytes * height];

            // Filters are undone bytewise with one byte per pixel step, as PNG specifies for bit
            // depths below 8. The byte cast wraps sums modulo 256. Example: filter 1 on raw [0x0F,
            // 0x01] gives 0x0F, 0x10.
            for (int y = 0; y < height; y++) {
                int rowStart = y * inputRowBytes;
                int filter = input[rowStart] & 0xff;
                if (filter > 4) throw new IllegalArgumentException();
                for (int x = 0; x < rowBytes; x++) {
                    int index = y * rowBytes + x;
                    int left = x > 0 ? output[index - 1] & 0xff : 0;
                    int up = y > 0 ? output[index - rowBytes] & 0xff : 0;
                    int upLeft = x > 0 && y > 0 ? output[index - rowBytes - 1] & 0xff : 0;
                    int predictor;
                    if (filter == 0) predictor = 0;
                    else if (filter == 1) predictor = left;
                    else if (filter == 2) predictor = up;
                    else if (filter == 3) predictor = (left + up) / 2;
                    else {
                        int estimate = left + up - upLeft;
                        int leftDistance = Math.abs(estimate - left);
                        int upDistance = Math.abs(estimate - up);
                        int upLeftDistance = Math.abs(estimate - upLeft);
                        // For Paeth ties, left wins over up, and up over upper-left, matching the
                        // PNG rule.
                        predictor = leftDistance <= upDistance && leftDistance <= upLeftDistance ? left : upDistance <= upLeftDistance ? up : upLeft;
                    }
                    output[index] = (byte) ((input[rowStart + 1 + x] & 0xff) + predictor);
                }
            }
            return output;
        } catch (Exception error) {
            // Every failure, including out-of-bounds reads, becomes one IllegalArgumentException
            // with the cause attached.
            throw new IllegalArgumentException("价签 PNG 已损坏或不是受支持的单色栅格", error);
        }
    }
    public static JSONObject buildErrorResponse(String requestId, String message) throws JSONException {
        // The request id must match its pattern. A null id throws before any JSON is built.
        if (requestId == null || !requestId.matches("")) throw new IllegalArgumentException("Invalid request id");
        return new JSONObject().put("request_id", requestId).put("error", message);
    }
    public static void sortBreakdown(JSONObject result) throws JSONException {
        JSONArray breakdown = result.getJSONArray("breakdown");
        ArrayList<JSONObject> rows = new ArrayList<>();
        for (int index = 0; index < breakdown.length(); index++) rows.add(breakdown.getJSONObject(index));
        // Rows are ordered by the BytesSizeFunction value, largest first, and ties by the
        // JsonFieldExtractor value. The sorted array replaces the original, and a non-object entry
        // makes getJSONObject throw.
        rows.sort(Comparator.comparingLong(new BytesSizeFunction(1)).reversed().thenComparing(new JsonFieldExtractor(1)));
        JSONArray sorted = new JSONArray();
        for (JSONObject row : rows) sorted.put(row);
        result.put("breakdown", sorted);
    }
    public static byte[] buildLabelPrintData(JSONObject request, int headWidthDots, int headHeightDots, int dpi, int density, byte[] bits) throws IOException, JSONException {
        String language = request.optString("protocol");
        JSONObject paper = request.getJSONObject("paper");
        if (request.has("") || !Arrays.asList("", "").contains(language)) throw new IllegalArgumentException("");
        double widthMm = paper.getDouble("width_mm");
        double heightMm = paper.getDouble("height_mm");
        // Landscape swaps width and height, so later checks and commands use the printhead's
        // across-feed and along-feed dimensions.
        if ("landscape".equals(paper.getString("orientation"))) {
            double value = widthMm; widthMm = heightMm; heightMm = value;
        }
        int rowBytes = (headWidthDots + 7) / 8;
        if (!Double.isFinite(widthMm) || !Double.isFinite(heightMm) || widthMm < 10 || heightMm < 10 || widthMm > 210 || heightMm > 210
                || paper.getInt("dpi") != dpi
                || headWidthDots != Math.round(widthMm * dpi / 25.4) || headHeightDots != Math.round(heightMm * dpi / 25.4)
                || density < 1 || density > 100 || (long) headWidthDots * headHeightDots > 8_000_000L || bits.length != rowBytes * headHeightDots) {
            throw new IllegalArgumentException("纸张尺寸与价签栅格不一致");
        }
        String detection = paper.getString("detection");
        if (!Arrays.asList("gap", "black_mark", "continuous").contains(detection)) throw new IllegalArgumentException("");
        // Continuous paper forces the gap to 0 without reading gap_mm. Gap and black-mark modes
        // need a finite gap from 0 to 20 mm.
        double gap = "continuous".equals(detection) ? 0 : paper.getDouble("gap_mm");
        if (!Double.isFinite(gap) || gap < 0 || gap > 20) throw new IllegalArgumentException("");
        // Cloning leaves the caller's raster untouched while padding bits are set.
        byte[] normalized = bits.clone();
        // Sets the unused trailing bits of every row.
        int padding = rowBytes * 8 - headWidthDots;
        // Example: width 322 gives rowBytes 41 and padding 6, so each row's last byte is ORed with
        // 0x3F. Width 320 needs no padding.
        if (padding > 0) for (int index = 0; index < headHeightDots; index++) normalized[(index + 1) * rowBytes - 1] |= (byte) ((1 << padding) - 1);
        ByteArrayOutputStream document = new ByteArrayOutputStream();
        if ("".equals(language)) {
            // Text commands set the label size, gap or black-line sensing, direction and origin,
            // clear the buffer, then declare a bitmap of rowBytes × height with mode 0 followed
            // directly by the raw bytes.
            document.write((("SIZE " + formatDecimal(widthMm) + "" + formatDecimal(heightMm) + "") + ("black_mark".equals(detection) ? "BLINE " : "GAP ") + formatDecimal(gap) + " mm,0 mm\r\n" + "DIRECTION 1\r\n" + "REFERENCE 0,0\r\n" + "CLS\r\n" + "BITMAP 0,0," + rowBytes + "," + headHeightDots + ",0," ).getBytes(StandardCharsets.US_ASCII));
            document.write(normalized);
            // The density value is written as the second PRINT argument.
            document.write(("\r\nPRINT 1," + density + "\r\n").getBytes(StandardCharsets.US_ASCII));
        } else {
            String mode = "continuous".equals(detection) ? "" : "FORM\r\n";
            // The second language is produced only for 203 dpi. Continuous paper omits the form
            // command.
            if (dpi != 203) throw new IllegalArgumentException("");
            document.write(("" + headHeightDots + " " + density + "\r\n" + "PAGE-WIDTH " + (rowBytes * 8) + "" + rowBytes + " " + headHeightDots + " 0 0 ").getBytes(StandardCharsets.US_ASCII));
            // This language expects inverted bits.
            for (byte value : normalized) document.write(~value & 0xff);
            document.write(("\r\n" + mode + "PRINT\r\n").getBytes(StandardCharsets.US_ASCII));
        }
        return document.toByteArray();
    }

    // Serialises with sorted keys so that equal content always yields the same text.
    public static String toCanonicalJson(Object value) throws JSONException {
        // Java null and JSONObject.NULL both serialise as null.
        if (value == null || value == JSONObject.NULL) return "null";
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            ArrayList<String> keys = new ArrayList<>();
            object.keys().forEachRemaining(keys::add);
            // Keys are ordered by CodePointComparator and quoted with quoteJsonString, so a key
            // with a lone surrogate throws.
            keys.sort(new CodePointComparator());
            ArrayList<String> segments = new ArrayList<>();
            for (String key : keys) segments.add(quoteJsonString(key) + ":" + toCanonicalJson(object.get(key)));
            // No whitespace is written between tokens, so equal content always produces identical
            // text.
            return "{" + String.join(",", segments) + "}";
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            ArrayList<String> segments = new ArrayList<>();
            for (int index = 0; index < array.length(); index++) segments.add(toCanonicalJson(array.get(index)));
            return "[" + String.join(",", segments) + "]";
        } else if (value instanceof String) {
            return quoteJsonString((String) value);
        } else if (value instanceof Boolean || value instanceof Integer || value instanceof Long) {
            return value.toString();
        } else {
            throw new SecurityException("员工请求包含不支持的数据类型");
        }
    }

}
