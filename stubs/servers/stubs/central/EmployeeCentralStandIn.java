// Stand-in for the employee-central service the app reaches at https://samplepos.example (port 443;
// the test hosts file resolves that name to 127.0.0.1). An HTTPS server with a certificate for that
// name made by the JDK's keytool at start; tests trust it through clientContext(). Only the challenge
// route is here: it signs nothing, it builds the employee-request-v1 challenge from the request.
package stubs.central;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import org.json.JSONObject;

public final class EmployeeCentralStandIn implements AutoCloseable {
    /** Each request received: its path and its JSON body. */
    public final List<String> paths = new CopyOnWriteArrayList<>();
    public final List<JSONObject> bodies = new CopyOnWriteArrayList<>();
    final HttpsServer server;
    final KeyStore keys;

    public EmployeeCentralStandIn() throws Exception {
        initNamedGroups();
        File store = File.createTempFile("central", ".p12");
        store.delete();
        Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-keyalg", "EC", "-groupname", "secp256r1", "-alias", "central", "-dname", "CN=samplepos.example",
                "-ext", "SAN=dns:samplepos.example", "-validity", "2", "-storetype", "PKCS12", "-keystore", store.getPath(),
                "-storepass", "stand-in").redirectErrorStream(true).start();
        if (!keytool.waitFor(60, TimeUnit.SECONDS) || keytool.exitValue() != 0) throw new IllegalStateException("keytool failed");
        keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) { keys.load(in, "stand-in".toCharArray()); }
        Files.delete(store.toPath());
        KeyManagerFactory managers = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        managers.init(keys, "stand-in".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
        context.init(managers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/", exchange -> {
            byte[] answer;
            int status;
            try (InputStream in = exchange.getRequestBody()) {
                JSONObject request = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                paths.add(exchange.getRequestURI().getPath());
                bodies.add(request);
                if ("/api/employee-central/challenge".equals(exchange.getRequestURI().getPath())) {
                    JSONObject body = request.getJSONObject("body");
                    String id = UUID.randomUUID().toString();
                    JSONObject message = new JSONObject().put("kind", "employee-request-v1").put("id", id)
                            .put("account", body.getString("account")).put("action", request.getString("action"))
                            .put("public_key", body.getString("public_key"))
                            .put("expires", System.currentTimeMillis() / 1000 + 30)
                            .put("body_digest", hex(MessageDigest.getInstance("SHA-256").digest(body.toString().getBytes(StandardCharsets.UTF_8))));
                    status = 200;
                    answer = new JSONObject().put("id", id).put("message", message.toString()).toString().getBytes(StandardCharsets.UTF_8);
                } else {
                    status = 404;
                    answer = "{\"code\":\"EMPLOYEE_NOT_FOUND\",\"detail\":\"no such route\"}".getBytes(StandardCharsets.UTF_8);
                }
            } catch (Exception e) {
                status = 400;
                answer = "{\"code\":\"EMPLOYEE_BAD_REQUEST\",\"detail\":\"bad request\"}".getBytes(StandardCharsets.UTF_8);
            }
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, answer.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(answer); }
        });
        server.start();
    }

    /** A client TLS context that trusts this server's certificate. */
    public SSLContext clientContext() throws Exception {
        TrustManagerFactory trust = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
        trust.init(keys);
        SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
        context.init(null, trust.getTrustManagers(), null);
        return context;
    }

    /**
     * The JDK's TLS lists its named groups once, asking the first provider for each curve's
     * parameters; under Robolectric that is Conscrypt, which refuses the binary curves. The list is
     * made here with the JDK's own providers first, then the provider order is put back.
     */
    static void initNamedGroups() throws Exception {
        java.security.Provider first = java.security.Security.getProviders()[0];
        java.security.Security.removeProvider(first.getName());
        try {
            Class.forName("sun.security.ssl.NamedGroup", true, ClassLoader.getSystemClassLoader());
        } finally {
            java.security.Security.insertProviderAt(first, 1);
        }
    }

    static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte b : bytes) out.append(String.format("%02x", b));
        return out.toString();
    }

    @Override public void close() {
        server.stop(0);
    }
}
