// Stand-in for the two vendor hosts the update flow names: pos-vendor.example (the release API,
// GET /api/mobile-app/release) and shopapp.example (installer downloads). One HTTPS server on
// 127.0.0.1:443 answers both names, told apart by the Host header; tests resolve the names to
// loopback through the JVM's jdk.net.hosts.file. Its certificate (both names as SANs) is made at
// start with the JDK's keytool; clientContext() trusts it. The release record is built from the
// published installer: size and SHA-256 are computed from its bytes.
package stubs.release;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import org.json.JSONObject;

public final class ReleaseHostStandIn implements AutoCloseable {
    /** "host path" of each request, in arrival order. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    /** Runs on the server thread just before an installer download is answered. */
    public volatile Runnable beforeDownload;
    private final HttpsServer server;
    private final KeyStore keys;
    private volatile String release;
    private volatile byte[] download;
    private volatile String downloadPath;

    public ReleaseHostStandIn() throws Exception {
        File dir = Files.createTempDirectory("release-host").toFile();
        File store = new File(dir, "host.p12");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "host", "-keyalg", "EC", "-groupname", "secp256r1", "-validity", "2",
                "-dname", "CN=pos-vendor.example", "-ext", "SAN=dns:pos-vendor.example,dns:shopapp.example",
                "-keystore", store.getPath(), "-storetype", "PKCS12", "-storepass", "stand-in")
                .redirectErrorStream(true).start();
        keytool.getInputStream().transferTo(OutputStream.nullOutputStream());
        if (!keytool.waitFor(60, TimeUnit.SECONDS) || keytool.exitValue() != 0) {
            throw new IOException("keytool failed");
        }
        keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(store)) {
            keys.load(input, "stand-in".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509");
        keyManagers.init(keys, "stand-in".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 16);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/", this::handle);
        server.start();
    }

    /** A client TLS context that trusts only this stand-in's certificate. */
    public SSLContext clientContext() throws Exception {
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        trusted.setCertificateEntry("host", keys.getCertificate("host"));
        TrustManagerFactory trust = TrustManagerFactory.getInstance("PKIX");
        trust.init(trusted);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, trust.getTrustManagers(), null);
        return context;
    }

    /** Publishes {@code apk} at download path {@code path} with the given release fields. */
    public void publish(JSONObject fields, String path, byte[] apk) throws Exception {
        download = apk;
        downloadPath = path;
        release = new JSONObject(fields.toString()).put("size", apk.length)
                .put("sha256", hex(MessageDigest.getInstance("SHA-256").digest(apk)))
                .put("download_url", path).toString();
    }

    /** The release record the release API now answers. */
    public String releaseJson() {
        return release;
    }

    /** The download host now serves other bytes than the release record describes. */
    public void replaceDownload(byte[] apk) {
        download = apk;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host"));
        String path = exchange.getRequestURI().getPath();
        requests.add(host + " " + path);
        byte[] body;
        int status = 200;
        if ("pos-vendor.example".equals(host) && "/api/mobile-app/release".equals(path) && release != null) {
            body = release.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
        } else if ("shopapp.example".equals(host) && path.equals(downloadPath)) {
            Runnable hook = beforeDownload;
            if (hook != null) {
                hook.run();
            }
            body = download;
            exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
        } else {
            status = 404;
            body = "not found".getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte value : bytes) {
            text.append(String.format("%02x", value & 0xff));
        }
        return text.toString();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
