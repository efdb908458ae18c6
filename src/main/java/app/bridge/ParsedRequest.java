package app.bridge;

import java.util.LinkedHashMap;

/**
 * Header names (lower case) keep arrival order, and each name maps to its last value.
 */
public final class ParsedRequest {
    public final String method;
    public final String target;
    public final String rawPath;
    public final LinkedHashMap<String, String> headers;
    public final byte[] body;
    /** Time handed in with the accepted connection. */
    public long acceptedAt;
    /** Monotonic time when the request task started handling the connection. */
    public long startedAt;
    /** Monotonic time right after the request was parsed. */
    public long parsedAt;
    /**
     * These start at -1.0 until assigned. clientCount and upstreamCount start at 0.
     */
    public double connectMs = -1.0;
    public double headersMs = -1.0;
    public double bodyMs = -1.0;
    public int clientCount;
    public int upstreamCount;

    public ParsedRequest(String method, String target, String rawPath, LinkedHashMap<String, String> headers, byte[] body) {
        this.method = method;
        this.target = target;
        this.rawPath = rawPath;
        this.headers = headers;
        this.body = body;
    }
}
