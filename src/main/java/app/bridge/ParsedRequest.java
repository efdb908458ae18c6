package app.bridge;

import java.util.LinkedHashMap;

/**
 * Header names (lower case) keep arrival order, and each name maps to its last value.
 */
public final class ParsedRequest {
    public final String method;
    public final String path;
    public final String protocol;
    public final LinkedHashMap<String, String> headers;
    public final byte[] body;
    /** Time handed in with the accepted connection. */
    public long acceptedAt;
    /** Monotonic time when the request task started handling the connection. */
    public long startedAt;
    /** Monotonic time right after the request was parsed. */
    public long parsedAt;
    /**
     * These start at -1.0 until assigned. priority and revision start at 0.
     */
    public double minValue = -1.0;
    public double maxValue = -1.0;
    public double threshold = -1.0;
    public int priority;
    public int revision;

    public ParsedRequest(String method, String path, String protocol, LinkedHashMap<String, String> headers, byte[] body) {
        this.method = method;
        this.path = path;
        this.protocol = protocol;
        this.headers = headers;
        this.body = body;
    }
}
