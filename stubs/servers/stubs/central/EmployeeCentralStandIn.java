// Stand-in for the employee-central service the app reaches at https://samplepos.example (port 443;
// the test hosts file resolves that name to 127.0.0.1): an HTTPS server whose certificate for that
// name the JDK's keytool makes at start; tests trust it through clientContext(). Only the challenge
// route is here: it builds the employee-request-v1 challenge from the request; others answer 404.
package stubs.central;

import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.security.*;
import java.util.*;
import java.util.concurrent.*;
import javax.net.ssl.*;
import org.json.JSONObject;

public final class EmployeeCentralStandIn implements AutoCloseable {
  /** Each request received: its path and its JSON body. */
  public final List<String> paths = new CopyOnWriteArrayList<>();
  public final List<JSONObject> bodies = new CopyOnWriteArrayList<>();
  final HttpsServer server;
  final KeyStore keys = KeyStore.getInstance("PKCS12");

  public EmployeeCentralStandIn() throws Exception {
    initNamedGroups();
    File store = File.createTempFile("central", ".p12");
    store.delete();
    Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
        "-genkeypair", "-keyalg", "EC", "-groupname", "secp256r1", "-alias", "central", "-dname", "CN=samplepos.example",
        "-ext", "SAN=dns:samplepos.example", "-validity", "2", "-storetype", "PKCS12", "-keystore", store.getPath(),
        "-storepass", "stand-in").redirectErrorStream(true).start();
    if (!keytool.waitFor(60, TimeUnit.SECONDS) || keytool.exitValue() != 0) throw new IllegalStateException("keytool failed");
    try (InputStream in = new FileInputStream(store)) { keys.load(in, "stand-in".toCharArray()); }
    store.delete();
    KeyManagerFactory managers = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
    managers.init(keys, "stand-in".toCharArray());
    SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
    context.init(managers.getKeyManagers(), null, null);
    server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(context));
    server.createContext("/", exchange -> {
      String path = exchange.getRequestURI().getPath(), answer;
      int status = 200;
      try (InputStream in = exchange.getRequestBody()) {
        JSONObject request = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        paths.add(path);
        bodies.add(request);
        // Any failure in this block gives the same 404: a body that is not JSON, a missing field,
        // or any other path. A body that does not parse is not recorded at all.
        if (!"/api/employee-central/challenge".equals(path)) throw new FileNotFoundException();
        JSONObject body = request.getJSONObject("body");
        String id = UUID.randomUUID().toString();
        JSONObject message = new JSONObject().put("kind", "employee-request-v1").put("id", id)
            .put("account", body.getString("account")).put("action", request.getString("action"))
            .put("public_key", body.getString("public_key"))
            .put("expires", System.currentTimeMillis() / 1000 + 30)
            .put("body_digest", hex(MessageDigest.getInstance("SHA-256").digest(body.toString().getBytes(StandardCharsets.UTF_8))));
        answer = new JSONObject().put("id", id).put("message", message.toString()).toString();
      } catch (Exception e) {
        status = 404;
        answer = "{\"code\":\"EMPLOYEE_NOT_FOUND\",\"detail\":\"no such request\"}";
      }
      byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().set("Content-Type", "application/json");
      exchange.sendResponseHeaders(status, bytes.length);
      try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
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
   * The JDK's TLS lists its named groups once, asking the first provider for each curve; under
   * Robolectric that is Conscrypt, which refuses binary curves. The list is made here with the
   * JDK's providers first, then the provider order is put back.
   */
  static void initNamedGroups() throws Exception {
    Provider first = Security.getProviders()[0];
    Security.removeProvider(first.getName());
    try {
      Class.forName("sun.security.ssl.NamedGroup", true, ClassLoader.getSystemClassLoader());
    } finally {
      Security.insertProviderAt(first, 1);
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
