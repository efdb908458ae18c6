/*
 * Sends JSON POST requests on a fixed set of paths to one fixed HTTPS origin and returns the reply
 * status together with the parsed body. post() checks the path, serializes the body canonically
 * and caps the size of both request and reply. It also refuses to run while a process-wide cookie
 * handler is installed, and blocks redirects so the request stays on that origin.
 */
package app.bridge;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public final class EmployeeCentralClient {
    private static final String ORIGIN = "https://samplepos.example";
    private static final int MAXIMUM_BODY_BYTES = 64 * 1024;
    private static final int MAXIMUM_RESPONSE_BYTES = 1500000;
    /**
     * Matching is exact string equality, so a path with a query string or a trailing slash is
     * rejected.
     */
    public static final Set<String> allowedPaths = Collections.unmodifiableSet(new HashSet(Arrays.asList("/api/employee-central/challenge", "/api/employee-central/verify-activate", "/api/employee-central/verify-login", "/api/employee-central/activate", "/api/employee-central/reset", "/api/employee-central/discover", "/api/employee-central/login", "/api/employee-central/relay")));
    public final JsonHttpClient client = new JsonHttpClient();

    public final JSONObject post(String path, JSONObject body) throws IOException, JSONException {
        if (!allowedPaths.contains(path)) {
            throw new SecurityException("员工中央请求路径不允许");
        }
        byte[] payload = BackupSupport.toCanonicalJson(body).getBytes(StandardCharsets.UTF_8);
        // The cap is measured on the UTF-8 bytes, so 64 KiB means 65536 bytes, not characters.
        if (payload.length > MAXIMUM_BODY_BYTES) {
            throw new SecurityException("员工中央请求过大");
        }
        if (CookieHandler.getDefault() != null) {
            throw new SecurityException("员工私密连接不能共享全局 Cookie");
        }

        URL url = new URL(ORIGIN + path);
        client.getClass();
        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
        try {
            // Automatic redirects are turned off so that a 3xx reply reaches the status check
            // below instead of being followed.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(15000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("Origin", ORIGIN);
            connection.connect();
            try (OutputStream output = connection.getOutputStream()) {
                output.write(payload);
            }

            int status = connection.getResponseCode();
            if (status >= 300 && status < 400) {
                throw new SecurityException("员工中央服务重定向已阻止");
            }
            // Error statuses still yield a body: for 400 and up the error stream is read, and a
            // null stream is treated as an invalid reply.
            try (InputStream input = status >= 400 ? connection.getErrorStream() : connection.getInputStream()) {
                if (input == null) {
                    throw new SecurityException("员工中央回复无效");
                }
                ByteArrayOutputStream response = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // The limit is checked before each write, so with 1,495,000 bytes already
                    // held, a further 8192-byte read throws without growing the buffer past
                    // 1,500,000.
                    if (response.size() + read > MAXIMUM_RESPONSE_BYTES) {
                        throw new SecurityException("员工中央回复过大");
                    }
                    response.write(buffer, 0, read);
                }
                JSONObject responseBody = BackupSupport.parseEmployeeJsonBytes(response.toByteArray());
                // The status is returned alongside the body, so callers receive 4xx and 5xx
                // replies as data rather than as exceptions.
                return new JSONObject().put("status", status).put("body", responseBody);
            }
        } finally {
            connection.disconnect();
        }
    }
}
