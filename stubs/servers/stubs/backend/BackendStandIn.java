// Stand-in for the store backend that the app reaches through its local /api/ proxy and its label
// calls: a loopback HTTP server for tests. Each route answers from the request it is given; a path
// with no route answers 404. Point the app at it with the jalvalia-mobile-server preference
// server-base = base().
package stubs.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

public final class BackendStandIn implements AutoCloseable {
    /** One request as the backend received it; header names are lower case. */
    public static final class Request {
        public final String method;
        public final String path;
        public final String query;
        public final Map<String, String> headers = new TreeMap<>();
        public final String body;

        Request(HttpExchange exchange, String body) {
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().getPath();
            query = exchange.getRequestURI().getRawQuery();
            for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
                headers.put(header.getKey().toLowerCase(), String.join(",", header.getValue()));
            }
            this.body = body;
        }
    }

    /** What a route answers. */
    public static final class Reply {
        public final int status;
        public final String contentType;
        public final String body;
        public final Map<String, String> headers = new TreeMap<>();

        public Reply(int status, String contentType, String body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        public static Reply json(int status, String body) {
            return new Reply(status, "application/json; charset=utf-8", body);
        }

        public Reply header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }

    public final List<Request> requests = new CopyOnWriteArrayList<>();
    private final Map<String, Function<Request, Reply>> routes = new ConcurrentHashMap<>();
    private final HttpServer server;

    public BackendStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 16);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Answers every request whose path is exactly {@code path}. */
    public BackendStandIn route(String path, Function<Request, Reply> answer) {
        routes.put(path, answer);
        return this;
    }

    public String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (InputStream input = exchange.getRequestBody(); OutputStream output = exchange.getResponseBody()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            input.transferTo(body);
            Request request = new Request(exchange, body.toString(StandardCharsets.UTF_8));
            // Every request is recorded before routing, including one that then gets 404. Only the
            // exact path picks a route, so method, query and headers never change which answer is
            // given.
            requests.add(request);
            Function<Request, Reply> route = routes.get(request.path);
            Reply reply = route == null ? Reply.json(404, "{\"detail\":\"not found: " + request.path + "\"}") : route.apply(request);
            byte[] bytes = reply.body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", reply.contentType);
            reply.headers.forEach((name, value) -> exchange.getResponseHeaders().set(name, value));
            exchange.sendResponseHeaders(reply.status, bytes.length == 0 ? -1 : bytes.length);
            output.write(bytes);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
