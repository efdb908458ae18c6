package app.bridge;

import android.content.Context;
import android.util.Log;

import app.webmessage.JsonScanner;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class LocalUiServer {
    // Request headers passed through to the upstream server.
    public static final List<String> forwardedHeaders = Collections.unmodifiableList(Arrays.asList(
            "accept", "content-type", "cookie", "user-agent", "x-csrf-token", "last-event-id",
            "x-zhiheng-api-version", "x-zhiheng-client-platform", "x-zhiheng-client-version", "x-request-id",
            "x-zhiheng-database-access", "x-zhiheng-database-resource", "x-zhiheng-scale-posting"
    ));
    /**
     * Holds the application context rather than the one passed in, so the server does not keep the
     * caller's component reachable.
     */
    public final Context context;
    /**
     * Sockets being handled. closeClient removes entries and stop closes any that remain. proxyApi
     * reports the set's size in its timing header.
     */
    public final ConcurrentHashMap.KeySetView<Socket, Boolean> clientSockets = ConcurrentHashMap.newKeySet();
    /**
     * Upstream connections in flight. proxyApi adds each one before sending and removes it in its
     * finally block, so stop can disconnect requests still waiting on the upstream.
     */
    public final ConcurrentHashMap.KeySetView<HttpURLConnection, Boolean> upstreamConnections = ConcurrentHashMap.newKeySet();
    /**
     * Loaded afresh on every start. serveAsset checks each asset against it, and cacheControl
     * reads its assets map and enforced flag.
     */
    public ReleaseVerifier verifier;
    /**
     * Volatile because handler threads compare it with the listener they were started under
     * (isServing) without taking the lock. It is null while stopped.
     */
    public volatile ServerSocket serverSocket;
    /**
     * Zero while stopped. isLocalRequest compares the Host, Origin and Referer ports against it.
     */
    public volatile int port;
    public volatile boolean running;
    public ThreadPoolExecutor requestPool;
    public ThreadPoolExecutor streamPool;
    public Thread serverThread;

    public LocalUiServer(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Returns the existing URL when already running. It is synchronized with stop, so a start and
     * a stop cannot interleave their field updates.
     */
    public synchronized String start() throws IOException {
        if (running) {
            return localUrl();
        }
        verifier = ReleaseVerifier.load(context);
        try {
            // The fixed port keeps the same URL across starts while it is free. Passing 0 lets the
            // OS pick any free port.
            serverSocket = bindLoopback(48123);
        } catch (IOException fixedPortError) {
            try {
                serverSocket = bindLoopback(0);
            } catch (IOException fallbackError) {
                // When both binds fail, the fallback error is thrown with the fixed-port error
                // attached as suppressed, so both causes appear in one stack trace.
                fallbackError.addSuppressed(fixedPortError);
                throw fallbackError;
            }
        }
        // Reads the actual port, which is the only way to learn it after binding to 0.
        port = serverSocket.getLocalPort();
        // Keeps 4 core threads, grows to 12, and lets extra threads die after 30 s idle. With a
        // SynchronousQueue nothing waits in a queue, so a 13th concurrent task is rejected by the
        // default abort policy.
        requestPool = new ThreadPoolExecutor(4, 12, 30, TimeUnit.SECONDS, new SynchronousQueue<>(), new NamedThreadFactory(0));
        // Has no core threads and at most 4, so a fifth concurrent task is likewise rejected
        // rather than queued.
        streamPool = new ThreadPoolExecutor(0, 4, 30, TimeUnit.SECONDS, new SynchronousQueue<>(), new NamedThreadFactory(1));
        // Set before the thread starts, so the thread's first checks already see the server as
        // live.
        running = true;
        serverThread = new Thread(new WorkerTask(this, serverSocket, requestPool, streamPool, 1), "sample-local-ui");
        // As a daemon, this thread alone does not keep the process alive.
        serverThread.setDaemon(true);
        serverThread.start();
        return localUrl();
    }

    /**
     * Order matters. running turns false and the listener is closed first, so isServing becomes
     * false for every handler tied to it. shutdownNow then interrupts pool threads, and closing
     * the remaining client sockets and upstream connections unblocks threads stuck in reads.
     */
    public synchronized void stop() {
        running = false;
        try {
            if (serverSocket != null) {
                serverSocket.close();
            }
        } catch (IOException ignored) {
        }
        serverSocket = null;
        port = 0;
        // The fields are cleared before shutting the pools down, so a later start always builds
        // fresh pools.
        ThreadPoolExecutor oldRequests = requestPool;
        ThreadPoolExecutor oldStreams = streamPool;
        requestPool = null;
        streamPool = null;
        if (oldRequests != null) {
            oldRequests.shutdownNow();
        }
        if (oldStreams != null) {
            oldStreams.shutdownNow();
        }
        // Iterating this concurrent key set while closeClient removes from it is allowed, because
        // its iterator is weakly consistent.
        for (Socket clientSocket : clientSockets) {
            closeClient(clientSocket);
        }
        for (HttpURLConnection upstreamConnection : upstreamConnections) {
            disconnectQuietly(upstreamConnection);
        }
    }

    /**
     * Stricter than running alone: it also requires a bound port and an open listener.
     */
    public boolean isRunning() {
        ServerSocket socket = serverSocket;
        return running && port > 0 && socket != null && !socket.isClosed();
    }

    public String localUrl() {
        if (!running || port < 1) {
            throw new IllegalStateException("local server is not running");
        }
        return "http://" + "127.0.0.1" + ":" + port + "/";
    }

    /**
     * Listens only on the loopback address with a backlog of 16. If bind fails, the unbound socket
     * is closed before rethrowing, so no descriptor is left open.
     */
    public static ServerSocket bindLoopback(int port) throws IOException {
        ServerSocket socket = new ServerSocket();
        try {
            // Lets the fixed port be rebound while connections from an earlier run linger in
            // TIME_WAIT.
            socket.setReuseAddress(true);
            socket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 16);
            return socket;
        } catch (IOException error) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            throw error;
        }
    }

    /**
     * Can run more than once on the same socket. A second call finds nothing to remove, and
     * closing an already closed socket has no effect.
     */
    public void closeClient(Socket clientSocket) {
        clientSockets.remove(clientSocket);
        try {
            clientSocket.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * try-with-resources closes the output stream and the socket, and the finally block also drops
     * the socket from clientSockets. Errors are logged only while this listener is still the
     * active one, so failures caused by stop closing sockets stay quiet.
     */
    public void handleClient(Socket clientSocket, ParsedRequest request, ServerSocket listener) {
        try (Socket client = clientSocket;
             BufferedOutputStream output = new BufferedOutputStream(client.getOutputStream())) {
            // Drops the request if the server stopped or restarted after the socket was accepted.
            if (!isServing(client, listener)) {
                return;
            }
            String outcome;
            if (!isLocalRequest(request)) {
                outcome = "forbidden";
            } else {
                outcome = "handled";
                String path = request.rawPath;
                // Only paths starting with /api/ and exactly /healthz go upstream. /api without
                // the slash is looked up as an asset.
                if (path.startsWith("/api/") || "/healthz".equals(path)) {
                    proxyApi(request, output, clientSocket, listener);
                } else {
                    serveAsset(request, output);
                }
                // Pushes buffered bytes out before the socket is closed.
                output.flush();
            }

            if ("forbidden".equals(outcome)) {
                writeFixedResponse(output, 403, "Forbidden", "text/plain; charset=utf-8", "Local application requests only".getBytes(StandardCharsets.UTF_8), Collections.singletonMap("Cache-Control", Collections.singletonList("no-store")), request.method);
                output.flush();
            }
        } catch (Exception error) {
            if (running && serverSocket == listener) {
                Log.w("SampleLocalUi", "request failed", error);
            }
        } finally {
            closeClient(clientSocket);
        }
    }

    public boolean isLocalRequest(ParsedRequest request) {
        String hostHeader = request.headers.getOrDefault("host", "");
        if (!hostHeader.equals("127.0.0.1:" + port) && !hostHeader.equals("localhost:" + port) && !hostHeader.equals("localhost") || !request.target.startsWith("/") || request.target.startsWith("//") || "cross-site".equalsIgnoreCase(request.headers.get("sec-fetch-site"))) {
            return false;
        }

        String origin = request.headers.get("origin");
        String referer = request.headers.get("referer");
        String[] targets = {origin, referer};
        for (String target : targets) {
            if (target == null) {
                continue;
            }
            try {
                // URI.create throws IllegalArgumentException on malformed input, which counts as
                // non-local.
                URI uri = URI.create(target);
                if (!"http".equals(uri.getScheme()) || uri.getUserInfo() != null || !"127.0.0.1".equals(uri.getHost())) {
                    return false;
                }
                if (uri.getPort() != port) {
                    return false;
                }
            } catch (IllegalArgumentException error) {
                return false;
            }
        }
        return true;
    }

    /**
     * Relays one request to serverBase() plus the original target, copying only the listed request
     * headers. It writes back either a live event stream or a fully buffered body. responded
     * records that a status line has gone out, after which an error can no longer be turned into
     * the 503 fallback.
     */
    public void proxyApi(ParsedRequest request, BufferedOutputStream output, Socket client, ServerSocket listener) throws IOException {
        long proxyStartedAt = System.nanoTime();
        // Snapshots the client and upstream counts for the timing header.
        request.clientCount = clientSockets.size();
        byte[] requestBody = request.body;
        String method = request.method;
        request.upstreamCount = upstreamConnections.size();
        HttpURLConnection connection = null;
        boolean responded = false;
        try {
            String base = serverBase();
            // request.target is the raw request target including its query, so it is appended
            // as-is. This is why serverBase strips a trailing slash from the base.
            connection = (HttpURLConnection) new URL(base + request.target).openConnection();
            // Registered before the serving check. Either stop finds the connection in the set, or
            // this check sees running already false.
            upstreamConnections.add(connection);
            if (!isServing(client, listener)) {
                throw new IOException("local server stopped");
            }
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(35000);
            // Redirects are handed back to the client instead of being followed, and Location is
            // among the copied response headers.
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setRequestMethod(method);
            // The upstream is asked for an uncompressed body, except for a GET of the promotions
            // directory path, which is left to the connection's default encoding handling.
            if (!"GET".equals(method) || !"/api/pos-promotions/directory".equals(request.rawPath)) {
                connection.setRequestProperty("Accept-Encoding", "identity");
            }
            for (String name : forwardedHeaders) {
                String value = request.headers.get(name);
                if (value != null && !value.isEmpty()) {
                    // parseRequest stores header names in lowercase, so casing is restored here,
                    // for example x-request-id becomes X-Request-Id.
                    connection.setRequestProperty(toHeaderCase(name), value);
                }
            }
            // Fixed-length streaming sets Content-Length and sends the body without the connection
            // buffering it again. An empty body sends nothing.
            if (requestBody.length > 0) {
                connection.setDoOutput(true);
                connection.setFixedLengthStreamingMode(requestBody.length);
                try (OutputStream upstreamBody = connection.getOutputStream()) {
                    upstreamBody.write(requestBody);
                }
            }
            long connectStartedAt = System.nanoTime();
            // Only GET connects explicitly, so connect time can be measured on its own. For other
            // methods, getOutputStream or getResponseCode opens the connection, and connectMs is
            // not set here.
            if ("GET".equals(method)) {
                connection.connect();
                request.connectMs = (System.nanoTime() - connectStartedAt) / 1_000_000.0;
            }
            long headersStartedAt = System.nanoTime();
            int status = connection.getResponseCode();
            request.headersMs = (System.nanoTime() - headersStartedAt) / 1_000_000.0;
            // Statuses of 400 and above read the error stream, which may be null when the upstream
            // sent no body. That case becomes an empty body below.
            InputStream upstreamInput = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            LinkedHashMap<String, List<String>> headers = new LinkedHashMap<>();
            // Only an allow-list of response headers is passed back. The null key in this map
            // holds the status line, so it is skipped.
            for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                if (header.getKey() == null || header.getValue() == null) {
                    continue;
                }
                String lowerName = header.getKey().toLowerCase(Locale.ROOT);
                if ("set-cookie".equals(lowerName)) {
                    ArrayList<String> adjustedCookies = new ArrayList<>();
                    for (String cookie : header.getValue()) {
                        adjustedCookies.add(stripCookieAttributes(cookie));
                    }
                    headers.put(header.getKey(), adjustedCookies);
                } else if (Arrays.asList("cache-control", "content-disposition", "location", "etag", "last-modified", "x-jalvalia-read-trace", "x-jalvalia-server-timing", "x-jalvalia-server-version").contains(lowerName)) {
                    headers.put(header.getKey(), new ArrayList<>(header.getValue()));
                }
            }
            // Names the base actually used, which differs from the stored preference when
            // serverBase fell back to the default.
            headers.put("X-Jalvalia-Data-Source", Collections.singletonList(base));

            String contentType = connection.getContentType();
            // Relayed as a stream only for a GET with a body whose type starts with
            // text/event-stream. Passing -1 leaves out Content-Length, and the stream ends when
            // the upstream closes or the server stops.
            if (upstreamInput != null && "GET".equals(method) && contentType != null && contentType.toLowerCase(Locale.ROOT).startsWith("text/event-stream")) {
                responded = true;
                writeHeaders(output, status, reasonPhrase(status), contentType, -1L, headers);
                output.flush();
                try (InputStream eventStream = upstreamInput) {
                    byte[] streamBuffer = new byte[8192];
                    // isServing is checked only between reads. A blocked read ends when stop
                    // disconnects this connection or when the 35 s read timeout elapses.
                    while (isServing(client, listener)) {
                        int streamRead = eventStream.read(streamBuffer);
                        if (streamRead == -1) {
                            break;
                        }
                        output.write(streamBuffer, 0, streamRead);
                        // Flushing after every read sends each event to the client at once instead
                        // of waiting for the buffer to fill.
                        output.flush();
                    }
                }
            } else {
                long bodyStartedAt = System.nanoTime();
                JsonScanner responseBody;
                try (InputStream bodyInput = upstreamInput) {
                    // The whole upstream body is read before anything is sent, so the response
                    // carries an exact Content-Length. A null stream is replaced by a new empty
                    // JsonScanner.
                    responseBody = bodyInput == null ? new JsonScanner() : JsonScanner.readLimited(bodyInput, connection.getContentLengthLong(), false);
                }
                request.bodyMs = (System.nanoTime() - bodyStartedAt) / 1_000_000.0;
                // Added only on this path, because a streamed response has already sent its
                // headers.
                headers.put("X-Jalvalia-Proxy-Timing", Collections.singletonList(timingHeader(request, proxyStartedAt)));
                writeResponse(output, status, reasonPhrase(status), connection.getContentType(), responseBody, headers, request.method);
            }
        } catch (Exception error) {
            // Nothing has been sent yet: answer with an offline notice instead.
            if (!responded && isServing(client, listener)) {
                // A fixed JSON body with a detail field, sent with status 503 and no-store. It is
                // skipped if streaming had already begun or the client is gone.
                byte[] fallback = "{\"detail\":\"\u5f53\u524d\u65e0\u6cd5\u8fde\u63a5\u7ba1\u7406\u7aef\uff1b\u5df2\u4fdd\u7559\u672c\u673a\u79bb\u7ebf\u6570\u636e\"}".getBytes(StandardCharsets.UTF_8);
                Map<String, List<String>> headers = new LinkedHashMap<>();
                headers.put("Cache-Control", Collections.singletonList("no-store"));
                headers.put("X-Jalvalia-Proxy-Timing", Collections.singletonList(timingHeader(request, proxyStartedAt)));
                writeFixedResponse(output, 503, "Service Unavailable", "application/json; charset=utf-8", fallback, headers, request.method);
            }
        } finally {
            // Runs on every path, including after streaming, so the set never keeps a finished
            // connection.
            if (connection != null) {
                upstreamConnections.remove(connection);
                disconnectQuietly(connection);
            }
        }
    }

    /**
     * Returns null when the stream ends or the first line is empty before any request. Header
     * names are lowercased, and a repeated header overwrites the earlier one. The six names listed
     * below are the exception: a repeat of any of them is refused, so the origin checks and body
     * framing each see one value.
     */
    public ParsedRequest parseRequest(BufferedInputStream input) throws IOException {
        String requestLine = readLine(input, 65536);
        if (requestLine == null || requestLine.isEmpty()) {
            return null;
        }
        // A limit of 3 keeps any spaces in the last part, so GET /a HTTP/1.1 gives method, target
        // and version. The version text is not checked.
        String[] parts = requestLine.split(" ", 3);
        if (parts.length != 3) {
            throw new IOException("invalid request line");
        }
        String method = parts[0].toUpperCase(Locale.ROOT);
        if (!Arrays.asList("GET", "HEAD", "POST", "PUT", "PATCH", "DELETE").contains(method)) {
            throw new IOException("unsupported method");
        }
        LinkedHashMap<String, String> headers = new LinkedHashMap<>();
        // Header lines share one size budget with the request line.
        int consumed = requestLine.length();
        while (true) {
            // For example, a 100-byte request line leaves 65436 bytes for headers. Once the budget
            // reaches zero, readLine throws headers too large.
            String line = readLine(input, 65536 - consumed);
            if (line == null || line.isEmpty()) {
                break;
            }
            consumed += line.length();
            int colon = line.indexOf(':');
            // Rejects lines with no colon and lines with an empty name.
            if (colon <= 0) {
                throw new HttpStatusException(400, "Malformed request header");
            }
            String name = line.substring(0, colon).toLowerCase(Locale.ROOT);
            // Allows only HTTP token characters, so a space before the colon fails here.
            if (!name.matches("[!#$%&'*+.^_`|~0-9a-z-]+")) {
                throw new HttpStatusException(400, "Malformed request header");
            }
            if (headers.containsKey(name) && Arrays.asList("host", "origin", "referer", "sec-fetch-site", "content-length", "transfer-encoding").contains(name)) {
                throw new HttpStatusException(400, "Ambiguous request header");
            }
            headers.put(name, line.substring(colon + 1).trim());
        }
        String transferEncoding = headers.get("transfer-encoding");
        // Transfer-Encoding is accepted only as exactly chunked and never together with
        // Content-Length. For example, gzip, chunked, or both headers at once, gives a 400.
        if (transferEncoding != null && (headers.containsKey("content-length") || !"chunked".equalsIgnoreCase(transferEncoding))) {
            throw new HttpStatusException(400, "Ambiguous request framing");
        }
        URI uri = URI.create(parts[1]);
        // rawPath keeps its percent escapes, and an empty path defaults to a single slash.
        String rawPath = uri.getRawPath() != null && !uri.getRawPath().isEmpty() ? uri.getRawPath() : "/";
        // Origin checks use the headers alone and run before the body is read, so a refused
        // request never has its body buffered.
        if (!isLocalRequest(new ParsedRequest(method, parts[1], rawPath, headers, new byte[0]))) {
            throw new HttpStatusException(403, "Local application requests only");
        }
        byte[] body;
        if (headers.getOrDefault("transfer-encoding", "").toLowerCase(Locale.ROOT).contains("chunked")) {
            ByteArrayOutputStream collected = new ByteArrayOutputStream();
            while (true) {
                String sizeLine = readLine(input, 256);
                if (sizeLine == null) {
                    throw new IOException("chunk size missing");
                }
                // Chunk extensions after a semicolon are ignored.
                int extension = sizeLine.indexOf(';');
                if (extension >= 0) {
                    sizeLine = sizeLine.substring(0, extension);
                }
                String sizeText = sizeLine.trim();
                int chunkSize;
                try {
                    chunkSize = Integer.parseInt(sizeText, 16);
                } catch (NumberFormatException error) {
                    throw new IOException("invalid chunk size");
                }
                // The 64 MiB cap (67108864) applies to the total across all chunks, and long
                // arithmetic keeps the sum from overflowing. A size line of -1 parses to -1 and
                // fails here, while ffffffff overflows int and fails in parseInt.
                if (chunkSize < 0 || (long) collected.size() + chunkSize > 67108864L) {
                    throw new IOException("request too large");
                }
                if (chunkSize == 0) {
                    // Skip trailer lines up to the blank line.
                    String trailer;
                    do {
                        trailer = readLine(input, 65536);
                    } while (trailer != null && !trailer.isEmpty());
                    body = collected.toByteArray();
                    // Rewritten so the returned request looks like a Content-Length request
                    // carrying the decoded size.
                    headers.remove("transfer-encoding");
                    headers.put("content-length", String.valueOf(body.length));
                    break;
                }
                byte[] chunk = new byte[chunkSize];
                int read;
                for (int offset = 0; offset < chunkSize; offset += read) {
                    read = input.read(chunk, offset, chunkSize - offset);
                    if (read < 0) {
                        throw new IOException("request body ended early");
                    }
                }
                collected.write(chunk);
                // With a limit of 2, only an exact CRLF yields an empty line. Any other two bytes
                // exceed the limit and throw line too large.
                String terminator = readLine(input, 2);
                if (terminator == null || !terminator.isEmpty()) {
                    throw new IOException("invalid chunk terminator");
                }
            }
        } else {
            int contentLength;
            try {
                // A missing Content-Length means an empty body. Unparsable values and values
                // outside 0 to 64 MiB are refused.
                contentLength = Integer.parseInt(headers.getOrDefault("content-length", "0"));
            } catch (NumberFormatException error) {
                throw new IOException("invalid content length");
            }
            if (contentLength < 0 || contentLength > 67108864) {
                throw new IOException("request too large");
            }
            body = new byte[contentLength];
            int read;
            for (int offset = 0; offset < contentLength; offset += read) {
                read = input.read(body, offset, contentLength - offset);
                if (read < 0) {
                    throw new IOException("request body ended early");
                }
            }
        }
        return new ParsedRequest(method, parts[1], rawPath, headers, body);
    }

    /**
     * Reads the stored upstream base and strips one trailing slash. The base is kept only if it is
     * https on the built-in default host or one of its subdomains, or http or https on a private
     * IPv4 address or local host. Anything else, including an unparsable value, falls back to the
     * built-in default without its trailing slash.
     */
    public String serverBase() {
        String configured = context.getSharedPreferences("jalvalia-mobile-server", Context.MODE_PRIVATE)
                .getString("server-base", "https://backend.example/");
        String base = configured == null ? "" : configured.trim();
        if (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        try {
            URI uri = URI.create(base);
            // String.valueOf turns a missing scheme or host into the text null, which matches none
            // of the checks.
            String scheme = String.valueOf(uri.getScheme()).toLowerCase(Locale.ROOT);
            String host = String.valueOf(uri.getHost()).toLowerCase(Locale.ROOT);
            if ("https".equals(scheme) && ("backend.example".equals(host) || host.endsWith(".backend.example"))) {
                return base;
            }
            if (("http".equals(scheme) || "https".equals(scheme)) && isPrivateHost(host)) {
                return base;
            }
        } catch (Exception ignored) {
        }
        return "https://backend.example/".replaceAll("/$", "");
    }

    public static boolean isPrivateHost(String host) {
        if ("127.0.0.1".equals(host) || "localhost".equals(host)) {
            return true;
        }
        String[] parts = host.split("\\.");
        if (parts.length != 4) {
            return false;
        }
        try {
            int[] octets = new int[4];
            for (int index = 0; index < parts.length; index += 1) {
                octets[index] = Integer.parseInt(parts[index]);
                if (octets[index] < 0 || octets[index] > 255) {
                    return false;
                }
            }
            return octets[0] == 10 || (octets[0] == 192 && octets[1] == 168) || (octets[0] == 172 && octets[1] >= 16 && octets[1] <= 31);
        } catch (NumberFormatException error) {
            return false;
        }
    }

    /**
     * Serves only GET and HEAD; other methods get 405. The path is decoded, a few page routes are
     * mapped to HTML files, and one leading slash is stripped. Any path containing .. or still
     * starting with a slash gets 404. A SecurityException raised while reading or verifying the
     * asset becomes 503, and a missing asset becomes 404.
     */
    public void serveAsset(ParsedRequest request, BufferedOutputStream output) throws IOException {
        String method = request.method;
        if (!"GET".equals(method) && !"HEAD".equals(method)) {
            writeFixedResponse(output, 405, "Method Not Allowed", "text/plain; charset=utf-8", "只允许读取本机界面".getBytes(StandardCharsets.UTF_8), Collections.<String, List<String>>emptyMap(), request.method);
            return;
        }
        String relativePath = null;
        try {
            // URLDecoder also turns a plus sign into a space. A malformed escape leaves
            // relativePath null, which becomes a 404.
            relativePath = URLDecoder.decode(request.rawPath, StandardCharsets.UTF_8.name());
        } catch (Exception ignored) {
        }
        if ("/".equals(relativePath) || "/index.html".equals(relativePath) || "/app".equals(relativePath)) {
            relativePath = "index.html";
        } else if ("/employee".equals(relativePath)) {
            relativePath = "employee.html";
        } else if ("/login".equals(relativePath)) {
            relativePath = "login.html";
        } else if ("/mobile-app".equals(relativePath)) {
            relativePath = "mobile-download.html";
        } else if ("/device-setup".equals(relativePath)) {
            relativePath = "device-setup.html";
        } else if ("/mobile-preview".equals(relativePath)) {
            relativePath = "mobile-preview.html";
        } else if (relativePath != null && relativePath.startsWith("/")) {
            relativePath = relativePath.substring(1);
        }
        // A decoded //x becomes /x after one strip and is refused here.
        if (relativePath == null || relativePath.contains("..") || relativePath.startsWith("/")) {
            writeFixedResponse(output, 404, "Not Found", "text/plain; charset=utf-8", new byte[0], Collections.<String, List<String>>emptyMap(), request.method);
            return;
        }
        try (InputStream assetStream = context.getAssets().open(relativePath)) {
            // The asset is read in full, with available() passed as the expected size, before it
            // is verified and sent.
            JsonScanner body = JsonScanner.readLimited(assetStream, assetStream.available(), true);
            verifier.verifyResource(relativePath, body);
            HashMap<String, List<String>> headers = new HashMap<>();
            headers.put("Cache-Control", Collections.singletonList(cacheControl(verifier, relativePath, request.target)));
            // Only these three pages get headers that forbid framing and embedding.
            if (relativePath.equals("index.html") || relativePath.equals("login.html") || relativePath.equals("employee.html")) {
                headers.put("Content-Security-Policy", Collections.singletonList("frame-src 'none'; child-src 'none'; object-src 'none'; base-uri 'self'; frame-ancestors 'none'"));
                headers.put("X-Frame-Options", Collections.singletonList("DENY"));
            }
            // Lets the service worker control every path on this origin.
            if (relativePath.equals("sw.js")) {
                headers.put("Service-Worker-Allowed", Collections.singletonList("/"));
            }
            writeResponse(output, 200, "OK", contentTypeFor(relativePath), body, headers, request.method);
        } catch (SecurityException error) {
            writeFixedResponse(output, 503, "Service Unavailable", "text/plain; charset=utf-8", "软件文件校验失败，请安装官方版本；本机数据已保留。".getBytes(StandardCharsets.UTF_8), Collections.<String, List<String>>emptyMap(), request.method);
        } catch (FileNotFoundException missing) {
            writeFixedResponse(output, 404, "Not Found", "text/plain; charset=utf-8", new byte[0], Collections.<String, List<String>>emptyMap(), request.method);
        }
    }

    // True while the given listener is still the active one and the client is open.
    public boolean isServing(Socket socket, ServerSocket listener) {
        // A handler from an earlier start holds the old listener, so this stays false for it even
        // after a restart sets running again.
        return running && serverSocket == listener && !socket.isClosed();
    }

    /**
     * Unlisted codes get the generic phrase Response, so status 500 goes out as 500 Response.
     */
    public static String reasonPhrase(int status) {
        switch (status) {
            case 200:
                return "OK";
            case 201:
                return "Created";
            case 204:
                return "No Content";
            case 302:
                return "Found";
            case 304:
                return "Not Modified";
            case 409:
                return "Conflict";
            case 422:
                return "Unprocessable Entity";
            case 429:
                return "Too Many Requests";
            case 400:
                return "Bad Request";
            case 401:
                return "Unauthorized";
            case 403:
                return "Forbidden";
            case 404:
                return "Not Found";
            case 502:
                return "Bad Gateway";
            case 503:
                return "Service Unavailable";
            default:
                return "Response";
        }
    }

    /**
     * Matches the lowercased extension and the first match wins, so APP.JS is served as
     * JavaScript. Unknown extensions get octet-stream.
     */
    public static String contentTypeFor(String path) {
        String lower = path.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".html")) return "text/html; charset=utf-8";
        if (lower.endsWith(".css")) return "text/css; charset=utf-8";
        if (lower.endsWith(".js")) return "application/javascript; charset=utf-8";
        if (lower.endsWith(".json") || lower.endsWith(".webmanifest")) return "application/json; charset=utf-8";
        if (lower.endsWith(".svg")) return "image/svg+xml";
        if (lower.endsWith(".png")) return "image/png";
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) return "image/jpeg";
        if (lower.endsWith(".webp")) return "image/webp";
        if (lower.endsWith(".woff2")) return "font/woff2";
        if (lower.endsWith(".mp3")) return "audio/mpeg";
        return "application/octet-stream";
    }

    /**
     * A script or stylesheet other than sw.js is cached for a year as immutable only when
     * enforcement is on, its assets entry is 64 characters, and the query is exactly v= followed
     * by the entry's first 16 characters. For example, an entry starting 0123456789abcdef needs
     * ?v=0123456789abcdef. All other scripts, stylesheets and HTML get no-cache, and everything
     * else is cached for a day.
     */
    public static String cacheControl(ReleaseVerifier verifier, String relativePath, String requestPath) {
        if (relativePath.endsWith(".js") || relativePath.endsWith(".css")) {
            if (!relativePath.equals("sw.js")) {
                String expected = ((ReleaseVerifier) verifier).assets.get(relativePath);
                int query = requestPath.indexOf('?');
                if (((ReleaseVerifier) verifier).enforced && expected != null && expected.length() == 64 && query >= 0 && requestPath.substring(query + 1).equals("v=" + expected.substring(0, 16))) {
                    return "private, max-age=31536000, immutable";
                }
            }
            return "no-cache";
        }
        if (relativePath.endsWith(".html")) {
            return "no-cache";
        }
        return "public, max-age=86400";
    }

    /**
     * Returns the bytes before CRLF, decoded as ISO-8859-1 so each byte maps to one char. A bare
     * LF does not end a line. At end of stream it returns null if nothing was read, otherwise the
     * partial line. The CR counts toward maxBytes, so a limit of 2 fits exactly an empty line.
     */
    public static String readLine(BufferedInputStream input, int maxBytes) throws IOException {
        if (maxBytes <= 0) {
            throw new IOException("headers too large");
        }
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int previous = -1;
        while (line.size() < maxBytes) {
            int current = input.read();
            if (current == -1) {
                return line.size() == 0 ? null : line.toString(StandardCharsets.ISO_8859_1.name());
            }
            if (previous == '\r' && current == '\n') {
                byte[] bytes = line.toByteArray();
                return new String(bytes, 0, Math.max(0, bytes.length - 1), StandardCharsets.ISO_8859_1);
            }
            line.write(current);
            previous = current;
        }
        throw new IOException("line too large");
    }

    /**
     * Uppercases the first letter of each dash-separated part. Empty parts keep their dashes, so
     * a--b becomes A--B.
     */
    public static String toHeaderCase(String lowerName) {
        StringBuilder builder = new StringBuilder();
        for (String part : lowerName.split("-")) {
            if (builder.length() > 0) {
                builder.append('-');
            }
            if (!part.isEmpty()) {
                builder.append(Character.toUpperCase(part.charAt(0)));
                builder.append(part.substring(1));
            }
        }
        return builder.toString();
    }

    /**
     * Drops the Secure and Domain attributes and keeps the rest, for example sid=1; Secure;
     * Path=/; Domain=x becomes sid=1; Path=/. Browsers do not store a Secure cookie set over plain
     * http, and a Domain attribute would not match 127.0.0.1.
     */
    public static String stripCookieAttributes(String cookie) {
        StringBuilder builder = new StringBuilder();
        for (String part : cookie.split(";")) {
            String trimmed = part.trim();
            String lower = trimmed.toLowerCase(Locale.ROOT);
            if (lower.equals("secure") || lower.startsWith("domain=")) {
                continue;
            }
            if (builder.length() > 0) {
                builder.append("; ");
            }
            builder.append(trimmed);
        }
        return builder.toString();
    }

    /**
     * body.pos is the total byte count and becomes Content-Length. The byte arrays in body.data
     * are written until that many bytes are out, so the last array may be only partly used. HEAD
     * gets the same headers with no body.
     */
    public static void writeResponse(BufferedOutputStream output, int status, String reason, String contentType, JsonScanner body, HashMap<String, List<String>> headers, String method) throws IOException {
        writeHeaders(output, status, reason, contentType, body.pos, headers);
        if (!"HEAD".equals(method)) {
            int remaining = body.pos;
            for (byte[] part : (ArrayList<byte[]>) body.data) {
                int length = Math.min(remaining, part.length);
                output.write(part, 0, length);
                remaining -= length;
            }
        }
    }

    /**
     * HEAD keeps the Content-Length of the full body but writes none of it.
     */
    public static void writeFixedResponse(BufferedOutputStream output, int status, String reason, String contentType, byte[] body, Map<String, List<String>> headers, String method) throws IOException {
        writeHeaders(output, status, reason, contentType, body.length, headers);
        if (!"HEAD".equals(method)) {
            output.write(body);
        }
    }

    /**
     * A negative contentLength leaves out Content-Length, so the body ends when the connection
     * closes. CR and LF are removed from header values, so no value can start a new header line.
     * Characters outside ISO-8859-1 are encoded as a question mark.
     */
    public static void writeHeaders(BufferedOutputStream output, int status, String reason, String contentType, long contentLength, Map<String, List<String>> extraHeaders) throws IOException {
        StringBuilder response = new StringBuilder();
        response.append("HTTP/1.1 ").append(status).append(' ').append(reason).append("\r\n");
        if (contentLength >= 0) {
            response.append("Content-Length: ").append(contentLength).append("\r\n");
        }
        response.append("Content-Type: ").append(contentType == null ? "application/octet-stream" : contentType).append("\r\nX-Content-Type-Options: nosniff\r\nConnection: close\r\n");
        for (Map.Entry<String, List<String>> header : extraHeaders.entrySet()) {
            for (String value : header.getValue()) {
                response.append(header.getKey()).append(": ").append(value.replace("\r", "").replace("\n", "")).append("\r\n");
            }
        }
        response.append("\r\n");
        output.write(response.toString().getBytes(StandardCharsets.ISO_8859_1));
    }

    /**
     * Swallows only runtime exceptions, so it can be called from stop and from finally blocks
     * without masking the original error.
     */
    public static void disconnectQuietly(HttpURLConnection connection) {
        try {
            connection.disconnect();
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * True only for GET requests that either accept text/event-stream or target a path under
     * /api/platform/databases/ that ends in /events.
     */
    public static boolean isEventStream(ParsedRequest request) {
        return "GET".equals(request.method) && (request.headers.getOrDefault("accept", "").toLowerCase(Locale.ROOT).contains("text/event-stream") || request.rawPath.startsWith("/api/platform/databases/") && request.rawPath.endsWith("/events"));
    }

    /**
     * queue_ms runs from acceptedAt to startedAt, work_ms from parsedAt to now, and upstream_ms
     * from proxyStartedAt to now, with negatives clamped to 0. Each optional phase appears only
     * when its value is non-negative. A POST could give
     * queue_ms=0.4;work_ms=12.3;upstream_ms=11.9;headers_ms=9.0;body_ms=2.1;clients=2;upstreams=1.
     */
    public static String timingHeader(ParsedRequest request, long proxyStartedAt) {
        long proxyFinishedAt = System.nanoTime();
        String value = String.format(Locale.ROOT, "queue_ms=%.1f;work_ms=%.1f;upstream_ms=%.1f", Math.max(0L, request.startedAt - request.acceptedAt) / 1_000_000.0, Math.max(0L, proxyFinishedAt - request.parsedAt) / 1_000_000.0, Math.max(0L, proxyFinishedAt - proxyStartedAt) / 1_000_000.0);
        if (request.connectMs >= 0) {
            value += String.format(Locale.ROOT, ";connect_ms=%.1f", request.connectMs);
        }
        if (request.headersMs >= 0) {
            value += String.format(Locale.ROOT, ";headers_ms=%.1f", request.headersMs);
        }
        if (request.bodyMs >= 0) {
            value += String.format(Locale.ROOT, ";body_ms=%.1f", request.bodyMs);
        }
        return value + ";clients=" + request.clientCount + ";upstreams=" + request.upstreamCount;
    }

}
