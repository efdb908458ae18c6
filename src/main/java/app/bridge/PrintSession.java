/*
 * Holds the inputs a prefetch was made for alongside the Future carrying its result, so a recovery
 * can compare them and check freshness before reusing it.
 */
package app.bridge;

import java.util.concurrent.Future;

/**
 * A built-in printer recovery prepared ahead: the account scope fetched for one recovery id,
 * resource, cookie and request generation.
 */
public final class PrintSession {
    public final String recoveryId;
    public final String resourceId;
    public final String cookie;
    public final long generation;
    public final long startedAt;
    public final Future future;
    /**
     * The only mutable field, with no synchronization of its own.
     */
    public boolean consumed;

    public PrintSession(String recoveryId, String resourceId, String cookie, long generation, long startedAt, Future future) {
        this.recoveryId = recoveryId;
        this.resourceId = resourceId;
        this.cookie = cookie;
        this.generation = generation;
        this.startedAt = startedAt;
        this.future = future;
    }

    /** A prefetched scope serves for 20000 ms on the elapsed-realtime clock, the span a recovery may run. */
    public boolean isFresh(long now) {
        // The bound is inclusive: started at 1000 and checked at 21000 is fresh, while 21001 is
        // not. now must come from the same clock as startedAt.
        return now - startedAt <= 20_000L;
    }
}
