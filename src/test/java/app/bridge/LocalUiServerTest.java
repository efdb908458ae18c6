/*
 * Drives the activity's local UI server end to end over loopback sockets. Each test writes a raw
 * HTTP/1.1 request through send and checks the status line, the headers and the body of whatever
 * the server writes back before it closes. The constructor points the app at a new BackendStandIn
 * before it starts the activity, so proxied calls land there and the backend's recorded requests
 * can be inspected. tearDown closes both. The tests cover asset serving and cache headers, refusal
 * of foreign and malformed requests, API proxying with header filtering, the event-stream pool
 * limit, and the offline answer when the backend refuses connections.
 */
package app.bridge;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jalvalia.mobile.BehindReleaseCheck;
import com.jalvalia.mobile.MainActivity;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import stubs.backend.BackendStandIn;
import stubs.backend.BackendStandIn.Reply;

/** The local UI server, reached over a loopback socket as the WebView reaches it. */
@RunWith(RobolectricTestRunner.class)
public class LocalUiServerTest {
    /**
     * Receives every proxied call; its requests list shows what the server forwarded, and which
     * headers it forwarded.
     */
    private final BackendStandIn backend;
    private final MainActivity activity;

    /**
     * JUnit builds a new instance per test, so each test gets its own backend and activity. The
     * server base is set before BehindReleaseCheck.start. Its trailing slash does not survive: the
     * checks further down show bases coming back from serverBase() without one.
     */
    public LocalUiServerTest() throws Exception {
        backend = new BackendStandIn();
        BehindReleaseCheck.useServerBase(backend.base() + "/");
        activity = BehindReleaseCheck.start();
    }

    @After
    public void tearDown() {
        // The backend and the server are shut after every test, so the next instance binds its own
        // listeners.
        backend.close();
        activity.localServer.stop();
    }

    @Test
    public void servesPagesWithTheirHeadersAndRefusesWhatItMayNotServe() throws Exception {
        // Pairs of request target and the asset file whose exact text must come back as the body.
        // /, /app and each of the other page paths map to named files, and several targets share
        // index.html.
        String[][] routes = {{"/", "index.html"}, {"/app", "index.html"}, {"/employee", "employee.html"},
                {"/login", "login.html"}, {"/mobile-app", "mobile-download.html"}, {"/device-setup", "device-setup.html"},
                {"/mobile-preview", "mobile-preview.html"}, {"/app.js", "app.js"}};
        for (String[] route : routes) {
            // Every request opens its own connection, because send reads until the server closes.
            String response = send(get(route[0]));
            assertTrue(route[0], response.startsWith("HTTP/1.1 200 OK\r\n"));
            // The route is passed as the assertion message so a failure names the target.
            assertEquals(route[0], asset(route[1]), body(response));
            assertTrue(response.contains("\r\nX-Content-Type-Options: nosniff\r\n"));
            // Only the index, login and employee pages carry frame denial. For example,
            // /mobile-app serves mobile-download.html with no X-Frame-Options and no frame-src
            // policy.
            boolean framed = route[1].equals("index.html") || route[1].equals("login.html") || route[1].equals("employee.html");
            assertEquals(route[0], framed, response.contains("\r\nX-Frame-Options: DENY\r\n"));
            assertEquals(route[0], framed, response.contains("Content-Security-Policy: frame-src 'none';"));
        }
        assertTrue(send(get("/")).contains("Content-Type: text/html; charset=utf-8\r\n"));
        assertTrue(send(get("/")).contains("Cache-Control: no-cache\r\n"));

        // The digest the shipped verifier records for app.js. A ?v= value equal to its first 16
        // characters marks the request as versioned.
        String digest = BehindReleaseCheck.shippedVerifier(activity).assets.get("app.js");
        String versioned = send(get("/app.js?v=" + digest.substring(0, 16)));
        // With exactly 16 matching characters the file is cached for a year as immutable. With 15
        // characters, as on the next-but-one line, it falls back to no-cache, so the prefix length
        // must match exactly.
        assertTrue(versioned.contains("Cache-Control: private, max-age=31536000, immutable\r\n"));
        assertTrue(versioned.contains("Content-Type: application/javascript; charset=utf-8\r\n"));
        assertTrue(send(get("/app.js?v=" + digest.substring(0, 15))).contains("Cache-Control: no-cache\r\n"));

        // HEAD answers with the headers a GET would send but with an empty body.
        String head = send("HEAD /login HTTP/1.1\r\nHost: localhost\r\n\r\n");
        // Content-Length is the first header and counts UTF-8 bytes, not Java chars, so a page
        // with multi-byte text reports more than its String length.
        assertTrue(head.startsWith("HTTP/1.1 200 OK\r\nContent-Length: " + asset("login.html").getBytes(UTF_8).length + "\r\n"));
        assertEquals("", body(head));

        // A method other than GET or HEAD on a page path gets 405, not 404.
        assertTrue(send("POST / HTTP/1.1\r\nHost: localhost\r\nContent-Length: 0\r\n\r\n").startsWith("HTTP/1.1 405 "));
        // A percent-encoded parent segment gets 404, the same as an unknown file on the next line.
        assertTrue(send(get("/%2e%2e/secret")).startsWith("HTTP/1.1 404 "));
        assertTrue(send(get("/missing.png")).startsWith("HTTP/1.1 404 "));
        // A file the release index does not list fails the resource check.
        String unlisted = send(get("/release-integrity.json"));
        // A request for a file missing from the release index gets 503 with the integrity notice,
        // not a 404.
        assertTrue(unlisted.startsWith("HTTP/1.1 503 "));
        assertEquals("软件文件校验失败，请安装官方版本；本机数据已保留。", body(unlisted));
    }

    @Test
    public void refusesRequestsFromOutsideTheAppAndMalformedOnes() throws Exception {
        // The foreign header sets are built around the live port, so in the Origin case only the
        // port number is off by one.
        int port = activity.localServer.port;
        // Each entry fails one origin check: a Host other than the loopback address, an Origin on
        // the neighbouring port, a Referer that carries userinfo, or a Sec-Fetch-Site of
        // cross-site.
        String[] foreign = {"Host: pos.example\r\n", "Host: 127.0.0.1:" + port + "\r\nOrigin: http://127.0.0.1:" + (port + 1) + "\r\n",
                "Host: 127.0.0.1:" + port + "\r\nReferer: http://user@127.0.0.1:" + port + "/\r\n",
                "Host: 127.0.0.1:" + port + "\r\nSec-Fetch-Site: cross-site\r\n"};
        for (String headers : foreign) {
            String response = send("GET /api/items HTTP/1.1\r\n" + headers + "\r\n");
            assertTrue(headers, response.startsWith("HTTP/1.1 403 Forbidden\r\n"));
            // Every origin refusal shares one plain-text body.
            assertEquals("Local application requests only", body(response));
        }
        // A target that begins with // is refused with 403 instead of being looked up as a path.
        assertTrue(send(get("//evil.example/")).startsWith("HTTP/1.1 403 "));
        assertTrue(send("GET / HTTP/1.1\r\nHost: localhost\r\nOrigin: http://127.0.0.1:" + port + "\r\n\r\n").startsWith("HTTP/1.1 200 "));

        // Each malformed header set is paired with the exact 400 body it must produce: a repeated
        // Host, a space in a header name, a line without a colon, Transfer-Encoding together with
        // Content-Length, and a Transfer-Encoding other than chunked.
        String[][] malformed = {{"Host: localhost\r\nHost: localhost\r\n", "Ambiguous request header"},
                {"Host: localhost\r\nbad header: 1\r\n", "Malformed request header"},
                {"Host: localhost\r\nno-colon\r\n", "Malformed request header"},
                {"Host: localhost\r\nTransfer-Encoding: chunked\r\nContent-Length: 3\r\n", "Ambiguous request framing"},
                {"Host: localhost\r\nTransfer-Encoding: gzip\r\n", "Ambiguous request framing"}};
        for (String[] item : malformed) {
            // Three trailing body bytes follow the headers, so the refusal comes from header
            // parsing and not from a missing body.
            String response = send("POST /api/items HTTP/1.1\r\n" + item[0] + "\r\nabc");
            assertTrue(item[1], response.startsWith("HTTP/1.1 400 Bad Request\r\n"));
            assertEquals(item[1], body(response));
        }
        // A bad request line or method, or one over the size limits, gets the connection closed
        // without an answer.
        assertEquals("", send("GARBAGE\r\n\r\n"));
        assertEquals("", send("TRACE / HTTP/1.1\r\nHost: localhost\r\n\r\n"));
        // Even an unanswered oversized Content-Length must be rejected from the header alone,
        // before any body arrives.
        assertEquals("", send("POST /api/items HTTP/1.1\r\nHost: localhost\r\nContent-Length: 67108865\r\n\r\n"));
        // A single 65536-character header value is enough to get the connection dropped.
        assertEquals("", send("GET / HTTP/1.1\r\nHost: localhost\r\nX-Big: " + "a".repeat(65536) + "\r\n\r\n"));
        // Nothing refused in this test reached the backend, so every one of these checks runs
        // before proxying.
        assertTrue(backend.requests.isEmpty());
    }

    @Test
    public void proxiesApiAndHealthCallsToTheServerBase() throws Exception {
        // The route echoes method, query, body and two request headers back as a JSON string. It
        // also sets a cookie, an ETag and an X-Other header, so the test can see which response
        // headers pass through.
        backend.route("/api/items", request -> Reply.json(201, JSONObject.quote(request.method + " " + request.query + " "
                        + request.body + " " + request.headers.get("x-request-id") + " " + request.headers.get("x-other")))
                .header("Set-Cookie", "sid=1; Secure; Domain=backend.example; Path=/").header("ETag", "\"e1\"").header("X-Other", "no"));
        backend.route("/healthz", request -> Reply.json(200, "{\"ok\":true}"));
        // The body arrives in two chunks of 5 and 6 bytes, "hello" and " world". The server must
        // join them, and the backend sees "hello world".
        String response = send("POST /api/items?q=1 HTTP/1.1\r\nHost: localhost\r\nTransfer-Encoding: chunked\r\n"
                + "X-Request-Id: r-1\r\nX-Other: x\r\nContent-Type: application/json\r\n\r\n5\r\nhello\r\n6\r\n world\r\n0\r\n\r\n");
        assertTrue(response, response.startsWith("HTTP/1.1 201 Created\r\n"));
        // The echoed null shows that X-Request-Id was forwarded but the request's X-Other was not.
        assertEquals("\"POST q=1 hello world r-1 null\"", body(response));
        // Header names are compared in lower case so their casing in the reply does not matter.
        String lower = response.toLowerCase();
        // The cookie loses its Secure and Domain attributes on the way back, leaving sid=1 with
        // path=/.
        assertTrue(lower.contains("\r\nset-cookie: sid=1; path=/\r\n"));
        assertTrue(lower.contains("\r\netag: \"e1\"\r\n"));
        // The backend's X-Other response header is stripped as well.
        assertFalse(lower.contains("x-other"));
        assertTrue(response.contains("\r\nX-Jalvalia-Data-Source: " + backend.base() + "\r\n"));
        // The timing header must list all five stage durations, then the client and upstream
        // counts, in this order.
        assertTrue(response.matches("(?s).*\r\nX-Jalvalia-Proxy-Timing: queue_ms=[0-9.]+;work_ms=[0-9.]+;upstream_ms=[0-9.]+;headers_ms=[0-9.]+;body_ms=[0-9.]+;clients=\\d+;upstreams=\\d+\r\n.*"));
        // The first proxied request, for /api/items, went out asking for identity encoding; the
        // directory request checked two lines down carried no accept-encoding at all.
        assertEquals("identity", backend.requests.get(0).headers.get("accept-encoding"));
        backend.route("/api/pos-promotions/directory", request -> Reply.json(200, "[]"));
        assertEquals("[]", body(send(get("/api/pos-promotions/directory"))));
        assertEquals(null, backend.requests.get(1).headers.get("accept-encoding"));

        assertEquals("{\"ok\":true}", body(send(get("/healthz"))));
        String missing = send(get("/api/nothing"));
        // An API path with no backend route comes back as 404 Not Found.
        assertTrue(missing.startsWith("HTTP/1.1 404 Not Found\r\n"));

        // Only the backend's own hosts or private addresses are taken as the server base.
        BehindReleaseCheck.useServerBase("https://elsewhere.example/");
        assertEquals("https://backend.example", activity.localServer.serverBase());
        BehindReleaseCheck.useServerBase("http://192.168.1.20:8000/");
        assertEquals("http://192.168.1.20:8000", activity.localServer.serverBase());
        BehindReleaseCheck.useServerBase("https://shop.backend.example");
        assertEquals("https://shop.backend.example", activity.localServer.serverBase());
    }

    @Test
    public void streamsEventsAndAnswersOfflineWhenTheBackendIsDown() throws Exception {
        // The reply is sent as event-stream text with two events.
        backend.route("/api/platform/databases/7/events", request -> new Reply(200, "text/event-stream", "data: one\n\ndata: two\n\n"));
        String stream = send(get("/api/platform/databases/7/events"));
        assertTrue(stream, stream.startsWith("HTTP/1.1 200 OK\r\n"));
        // A streamed answer has no Content-Length; the body is passed through unchanged and ends
        // when the connection closes.
        assertFalse(stream.contains("Content-Length"));
        assertTrue(stream.contains("Content-Type: text/event-stream\r\n"));
        assertEquals("data: one\n\ndata: two\n\n", body(stream));

        // Four streams waiting on the backend fill the stream pool; a fifth is refused at once.
        CountDownLatch release = new CountDownLatch(1);
        // The handler blocks on the latch for up to 20 s, so each of the four requests keeps a
        // stream-pool thread busy.
        backend.route("/api/live", request -> {
            try {
                release.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            return new Reply(200, "text/event-stream", "data: live\n\n");
        });
        List<Socket> waiting = new ArrayList<>();
        try {
            // The sockets are written to but never read or closed here, so each request stays in
            // flight.
            for (int i = 0; i < 4; i++) {
                Socket socket = new Socket("127.0.0.1", activity.localServer.port);
                socket.getOutputStream().write(("GET /api/live HTTP/1.1\r\nHost: localhost\r\nAccept: text/event-stream\r\n\r\n").getBytes(UTF_8));
                waiting.add(socket);
            }
            // Requests reach the pool asynchronously, so the test polls every 20 ms, for up to 20
            // s, until four are active.
            long deadline = System.currentTimeMillis() + 20000;
            while (activity.localServer.streamPool.getActiveCount() < 4 && System.currentTimeMillis() < deadline) Thread.sleep(20);
            assertEquals(4, activity.localServer.streamPool.getActiveCount());
            // The fifth stream request is answered at once with 503 and a busy detail instead of
            // waiting in a queue.
            String busy = send("GET /api/live HTTP/1.1\r\nHost: localhost\r\nAccept: text/event-stream\r\n\r\n");
            assertTrue(busy.startsWith("HTTP/1.1 503 Service Unavailable\r\n"));
            assertEquals("{\"detail\":\"实时连接繁忙，请稍后重试\"}", body(busy));
        } finally {
            // Runs in finally, so the blocked handlers are released and the sockets closed even
            // when an assertion above fails.
            release.countDown();
            for (Socket socket : waiting) socket.close();
        }

        // The backend down: server-base names a loopback port this test holds bound (without
        // SO_REUSEADDR) but never listens on, so no other listener can take it and every connect
        // to it is refused.
        try (Socket down = new Socket()) {
            down.setReuseAddress(false);
            // Port 0 lets the system pick a free loopback port, which stays bound while nothing
            // listens on it.
            down.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
            BehindReleaseCheck.useServerBase("http://127.0.0.1:" + down.getLocalPort());
            String offline = send(get("/api/items"));
            assertTrue(offline, offline.startsWith("HTTP/1.1 503 Service Unavailable\r\n"));
            // The offline answer must not be cached, so it carries no-store rather than no-cache.
            assertTrue(offline.contains("\r\nCache-Control: no-store\r\n"));
            assertEquals("{\"detail\":\"当前无法连接管理端；已保留本机离线数据\"}", body(offline));
        }
    }

    /**
     * A minimal GET whose only header is a Host naming the loopback address and the server's port,
     * which passes the origin checks.
     */
    private String get(String target) {
        return "GET " + target + " HTTP/1.1\r\nHost: 127.0.0.1:" + activity.localServer.port + "\r\n\r\n";
    }

    /**
     * Sends one raw request on a fresh connection and returns everything until the server closes,
     * or an empty string when the connection is reset. The 15 s read timeout stops a silent server
     * from hanging the test.
     */
    private String send(String raw) throws Exception {
        try (Socket socket = new Socket("127.0.0.1", activity.localServer.port)) {
            socket.setSoTimeout(15000);
            socket.getOutputStream().write(raw.getBytes(UTF_8));
            socket.getOutputStream().flush();
            // readAllBytes returns only at end of stream, so this relies on the server closing
            // after each answer.
            return new String(socket.getInputStream().readAllBytes(), UTF_8);
        } catch (java.net.SocketException reset) {
            return ""; // closed before reading all that was sent
        }
    }

    /**
     * Returns the text after the first blank line. The response must contain one: for an empty
     * response indexOf gives -1, and substring(3) throws StringIndexOutOfBoundsException.
     */
    private static String body(String response) {
        return response.substring(response.indexOf("\r\n\r\n") + 4);
    }

    /**
     * Reads the packaged asset through the activity's AssetManager as UTF-8, so bodies can be
     * compared exactly.
     */
    private String asset(String name) throws Exception {
        try (InputStream input = activity.getAssets().open(name)) {
            return new String(input.readAllBytes(), UTF_8);
        }
    }
}
