/*
 * Makes daemon threads named by the kind chosen at construction: kind 0 for local requests, kind 1
 * for local events, and any other value for printer timeouts.
 */
package app.bridge;

import java.util.concurrent.ThreadFactory;

public final class NamedThreadFactory implements ThreadFactory {
    public final int kind;
    public NamedThreadFactory(int i) { kind = i; }
    @Override
    public Thread newThread(Runnable r) {
        Thread t;
        switch (kind) {
            case 0: t = new Thread(r, "pos-local-request"); t.setDaemon(true); return t;
            case 1: t = new Thread(r, "pos-local-events"); t.setDaemon(true); return t;
            default: t = new Thread(r, "printer-timeouts"); t.setDaemon(true); return t;
        }
    }
}
