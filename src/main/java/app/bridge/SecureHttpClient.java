/*
 * A JSON-over-HTTPS client that is its own trust manager and hostname verifier. The constructor
 * checks the origin and the pin and builds a TLS socket factory around this object. postJson opens
 * each connection with that factory, and checkServerTrusted compares the leaf key's SHA-256 with
 * the pin during the handshake. Redirects are refused, and the response size is capped before the
 * body is parsed.
 */
package app.bridge;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts JSON to one HTTPS origin, trusting only the server key whose SubjectPublicKeyInfo has the
 * pinned SHA-256 (hex). Every status comes back as {"status", "body"} for the caller to judge.
 */
public final class SecureHttpClient implements X509TrustManager, HostnameVerifier {
    /**
     * The cap on response body bytes. Going past it throws rather than truncating.
     */
    private static final int MAXIMUM_RESPONSE_BYTES = 1500000;
    public final String origin;
    public final String pin;
    public final SSLSocketFactory socketFactory;

    public SecureHttpClient(String origin, String pin) throws URISyntaxException {
        URI uri = new URI(origin);
        // The origin must be bare: https, a host, and no user info, path, query or fragment. A
        // trailing slash counts as a path and is rejected.
        if (!"https".equals(uri.getScheme()) || uri.getHost() == null || uri.getUserInfo() != null
                || (uri.getRawPath() != null && !uri.getRawPath().isEmpty())
                || uri.getRawQuery() != null || uri.getRawFragment() != null) {
            throw new SecurityException("主机地址必须为 HTTPS 来源");
        }
        // Exactly 64 hex digits, the length of a hex SHA-256 digest, in either case.
        if (pin == null || !pin.matches("[a-fA-F0-9]{64}")) {
            throw new SecurityException("主机证书指纹无效");
        }
        this.origin = origin;
        // Stored lowercased, because the comparison in checkServerTrusted uses String.equals and
        // is case-sensitive.
        this.pin = pin.toLowerCase(Locale.ROOT);
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            // No key managers and the default random source. This object is the only trust
            // manager, so the pin check decides server trust.
            context.init(null, new TrustManager[] {this}, null);
            socketFactory = context.getSocketFactory();
        } catch (GeneralSecurityException error) {
            throw new SecurityException("主机安全连接不可用", error);
        }
    }

    public final JSONObject postJson(String path, String jsonText, Map<String, String> headers)
            throws IOException, JSONException {
        // A null path, a relative path, or one starting with a double slash is refused before any
        // connection opens.
        if (path == null || !path.startsWith("/") || path.startsWith("//")) {
            throw new SecurityException("主机请求路径无效");
        }
        byte[] payload = jsonText.getBytes(StandardCharsets.UTF_8);
        // The URL is the stored origin with the path appended as text, so the path may also carry
        // a query string.
        HttpsURLConnection connection = (HttpsURLConnection) new URL(origin + path).openConnection();
        try {
            connection.setSSLSocketFactory(socketFactory);
            // The pin already fixed the server key during the handshake.
            connection.setHostnameVerifier(this);
            // Redirects are not followed. A 3xx status is rejected below instead.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(15000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // Caller headers are applied after Content-Type, so a caller can replace it. The map
            // must not be null.
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            // The payload is written in full after connecting and before the status is read.
            connection.connect();
            try (OutputStream output = connection.getOutputStream()) {
                output.write(payload);
            }
            int status = connection.getResponseCode();
            // Any 3xx throws SecurityException instead of returning a status, so no redirect
            // target reaches the caller.
            if (status >= 300 && status < 400) throw new SecurityException("主机重定向已阻止");
            ByteArrayOutputStream response = new ByteArrayOutputStream();
            // 4xx and 5xx bodies come from the error stream, and lower statuses from the input
            // stream. A missing stream throws.
            try (InputStream input = status >= 400 ? connection.getErrorStream() : connection.getInputStream()) {
                if (input == null) throw new SecurityException("主机回复无效");
                byte[] buffer = new byte[8192];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // Checked before each write. With 1499000 bytes held, a further 8192-byte
                    // chunk would make 1507192, so it throws, and the body never exceeds 1500000
                    // bytes.
                    if (response.size() + read > MAXIMUM_RESPONSE_BYTES) throw new SecurityException("主机回复过大");
                    response.write(buffer, 0, read);
                }
            }
            // The body is parsed for every status that is not a redirect, so the caller gets both
            // the code and the parsed body to judge.
            JSONObject body = BackupSupport.parseEmployeeJsonBytes(response.toByteArray());
            return new JSONObject().put("status", status).put("body", body);
        } finally {
            connection.disconnect();
        }
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // A missing or empty chain fails the handshake.
        if (chain == null || chain.length == 0) throw new CertificateException("no server certificate");
        try {
            // Only the leaf certificate's public key is hashed, in its encoded
            // SubjectPublicKeyInfo form. A reissued certificate with the same key still matches,
            // and the rest of the chain is not examined.
            String actual = DeviceBindingBridge.toHex(MessageDigest.getInstance("SHA-256")
                    .digest(chain[0].getPublicKey().getEncoded()));
            if (!pin.equals(actual)) throw new CertificateException("server key does not match the pin");
        } catch (NoSuchAlgorithmException error) {
            throw new CertificateException(error);
        }
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // Refuses every client chain, since this object serves only as the client's trust manager.
        throw new CertificateException("client certificates are not accepted");
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // No issuers are advertised, because trust comes from the pin rather than from any
        // certificate authority.
        return new X509Certificate[0];
    }

    @Override
    public boolean verify(String hostname, SSLSession session) {
        // Accepts every host name. It is installed only on connections whose server key must pass
        // checkServerTrusted.
        return true;
    }
}
