package app.bridge;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * consumed starts false. expiresAt stores the given amount unchanged, in whatever unit callers
 * use.
 */
public final class RequestTicket {
    public final AtomicBoolean consumed;
    public final String title;
    public final String tag;
    public final String url;
    public final long expiresAt;

    public RequestTicket(String title, String tag, String url, long expiresAt) {
        this.consumed = new AtomicBoolean();
        this.title = title;
        this.tag = tag;
        this.url = url;
        this.expiresAt = expiresAt;
    }
}
